/*
 * A MaterialCardView subclass that adds nothing, so layouts can declare AppCardView.
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.card.MaterialCardView

class AppCardView(context: Context, attrs: AttributeSet) : MaterialCardView(context, attrs)
