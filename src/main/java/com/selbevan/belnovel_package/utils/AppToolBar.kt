/*
 * Declares a MaterialToolbar subclass with the two-argument constructor used by layout inflation.
 */
package com.selbevan.belnovel_package.utils

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.appbar.MaterialToolbar

class AppToolBar(context: Context, attrs: AttributeSet?) : MaterialToolbar(context, attrs)
