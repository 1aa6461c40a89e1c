/*
 * A TextInputEditText that takes its font from the typeface XML attribute through AppTypeFace, the
 * same way AppButton does.
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputEditText
import com.selbevan.belnovel_package.R

class AppTextInputEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs) {
    
    init {
        // Skipped in the layout editor preview, where the fonts are not loaded.
        if (!isInEditMode) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.AppTextInputEditText)
            // Text fields default to NORMAL, while AppButton defaults to MEDIUM.
            val type = array.getInt(R.styleable.AppTextInputEditText_typeface, AppTypeFace.NORMAL)
            typeface = AppTypeFace.getTypeFace(type, context)
            // The TypedArray is recycled only after both the attribute and the default value have
            // been read.
            array.recycle()
        }
    }
}
