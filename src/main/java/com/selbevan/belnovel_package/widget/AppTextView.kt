/*
 * A text view that can append a coloured suffix to its XML text to mark a field as mandatory, and
 * then applies an AppTypeFace font. The suffix is built once, at construction. The colour comes
 * from an attribute, with asterisk_color as the fallback. It is styled either through
 * Utils.getChangedColorOfText or, when bold, through a CustomTypeFaceSpan using the MEDIUM font.
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.utils.CustomTypeFaceSpan
import com.selbevan.belnovel_package.utils.Utils

class AppTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    init {
        if (!isInEditMode) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.AppTextView)
            // All four attributes are read before the branch, because the TypedArray is recycled
            // after it.
            val isMandatory = array.getBoolean(R.styleable.AppTextView_isMandatory, false)
            val isLeaveSpace = array.getBoolean(R.styleable.AppTextView_hasSpace, false)
            val type = array.getInt(R.styleable.AppTextView_typeface, AppTypeFace.NORMAL)
            val isAfterTextBold = array.getBoolean(R.styleable.AppTextView_isAfterTextBold, false)

            if (isMandatory) {
                val defaultColor: Int = Utils.getColor(context, R.color.asterisk_color)
                var textAfter = array.getString(R.styleable.AppTextView_textAfter)
                // With no textAfter attribute the suffix is " *", which already starts with a
                // space.
                if (textAfter == null) textAfter = " *"

                val colorInt = array.getColor(R.styleable.AppTextView_asterisk_color, defaultColor)

                // Here text is the android:text already set by the superclass constructor. A later
                // setText call drops the suffix. Example: "Name" becomes "Name *", or "Name  *"
                // with hasSpace set, since the extra space comes before the default suffix's own
                // space.
                text = if (!isLeaveSpace) {
                    TextUtils.concat(text, getTextAfterWithStyle(textAfter, colorInt, isAfterTextBold))
                } else {
                    TextUtils.concat(text, " ", getTextAfterWithStyle(textAfter, colorInt, isAfterTextBold))
                }
            }
            array.recycle()

            // Applied after the suffix is appended, default NORMAL.
            typeface = AppTypeFace.getTypeFace(type, context)
        }
    }

    private fun getTextAfterWithStyle(textAfter: String, colorInt: Int, isAfterTextBold: Boolean): CharSequence {
        return if (isAfterTextBold) {
            getBoldText(textAfter, colorInt)
        } else {
            Utils.getChangedColorOfText(textAfter, colorInt)
        }
    }

    private fun getBoldText(textAfter: String, colorInt: Int): CharSequence {
        // The "bold" suffix uses the MEDIUM font, not BOLD.
        val boldFont: Typeface? = AppTypeFace.getTypeFace(AppTypeFace.MEDIUM, context)
        val spannableString = SpannableString(textAfter)
        // The span covers the whole suffix, from 0 to its length.
        spannableString.setSpan(CustomTypeFaceSpan("", boldFont, colorInt), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }
}
