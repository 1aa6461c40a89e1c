/*
 * Draws a divider drawable below each visible RecyclerView child, on top of the item content.
 */
package com.selbevan.belnovel_package.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.selbevan.belnovel_package.R

/**
 * The purpose of this class is to have line to separate views
 */
class SimpleDividerItemDecoration : RecyclerView.ItemDecoration {
    private var mDivider: Drawable? = null

    constructor(context: Context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.divider)
    }

    constructor(context: Context, resId: Int) {
        mDivider = ContextCompat.getDrawable(context, resId)
    }

    /**
     * Each divider spans from the left padding to the full view width. Its top edge is the child's
     * bottom plus its bottom margin, and its height is the drawable's intrinsic height: for
     * example, bottom 200, margin 8 and height 2 give a strip from 208 to 210. mDivider!! throws
     * if the drawable could not be loaded.
     */
    override fun onDrawOver(c: Canvas, recyclerView: RecyclerView, state: RecyclerView.State) {
        val left = recyclerView.paddingLeft
        val right = recyclerView.width
        val childCount = recyclerView.childCount

        for (i in 0 until childCount) {
            val child = recyclerView.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDivider!!.intrinsicHeight
            mDivider!!.setBounds(left, top, right, bottom)
            mDivider!!.draw(c)
        }
    }
}
