package com.selbevan.belnovel_package.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/** Draws its text in the typeface and colour given; a null typeface keeps the family's. */
class CustomTypeFaceSpan(family: String, private val typeface: Typeface?, private val color: Int) : TypefaceSpan(family) {

    override fun updateDrawState(paint: TextPaint) = apply(paint)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        typeface?.let { paint.typeface = it }
        paint.color = color
    }
}
