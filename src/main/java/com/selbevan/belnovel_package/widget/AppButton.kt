/*
 * A MaterialButton that reads a typeface code from its XML attributes and applies the matching
 * font through AppTypeFace.getTypeFace.
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.button.MaterialButton
import com.selbevan.belnovel_package.R

class AppButton(context: Context, attrs: AttributeSet) : MaterialButton(context, attrs) {
    
    init {
        // The layout editor preview skips this block, so the preview keeps the theme's default
        // font.
        if (!isInEditMode) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.AppButton)
            // With no typeface attribute set, buttons default to MEDIUM.
            val type = array.getInt(R.styleable.AppButton_typeface, AppTypeFace.MEDIUM)
            typeface = AppTypeFace.getTypeFace(type, context)
            // Recycled after its last read, because a TypedArray must not be used once it is
            // recycled.
            array.recycle()
        }
    }
}
