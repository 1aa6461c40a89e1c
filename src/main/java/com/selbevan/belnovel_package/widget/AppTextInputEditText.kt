package com.selbevan.belnovel_package.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputEditText
import com.selbevan.belnovel_package.R

class AppTextInputEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs) {
    
    init {
        // Attributes are read only outside layout previews.
        if (!isInEditMode) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.AppTextInputEditText)
            // Text fields default to NORMAL (1), while AppButton defaults to MEDIUM (2).
            val type = array.getInt(R.styleable.AppTextInputEditText_typeface, 1)
            typeface = AppTypeFace.getTypeFace(type, context)
            array.recycle()
        }
    }
}
