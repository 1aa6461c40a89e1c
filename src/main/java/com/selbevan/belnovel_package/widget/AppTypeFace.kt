/*
 * Maps integer typeface codes, as read by the App widgets' typeface attributes, to font resources
 * loaded through ResourcesCompat.
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import com.selbevan.belnovel_package.R

object AppTypeFace {
    const val LIGHT = 0
    const val NORMAL = 1
    const val MEDIUM = 2
    const val BOLD = 3

    /**
     * Codes 0 to 3 pick light, regular, medium or bold. Any other code, for example 7, falls back
     * to the regular font, the same as NORMAL. The result is nullable, like
     * ResourcesCompat.getFont.
     */
    fun getTypeFace(type: Int, context: Context): Typeface? {
        return when (type) {
            LIGHT -> ResourcesCompat.getFont(context, R.font.light)
            NORMAL -> ResourcesCompat.getFont(context, R.font.regular)
            MEDIUM -> ResourcesCompat.getFont(context, R.font.medium)
            BOLD -> ResourcesCompat.getFont(context, R.font.bold)
            else -> ResourcesCompat.getFont(context, R.font.regular)
        }
    }
}
