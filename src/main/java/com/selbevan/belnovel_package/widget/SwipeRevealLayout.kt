/*
 * Follows a horizontal drag by moving the last child's translationX, kept between zero and the
 * first child's width on the side that dragEdge picks. onInterceptTouchEvent records where the
 * touch started and takes the gesture from the children once the finger passes the touch slop.
 * onTouchEvent then follows the finger and, on release, snaps the row open or shut. While locked,
 * or with fewer than two children, touches are left to the children.
 */
package com.selbevan.belnovel_package.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.selbevan.belnovel_package.R
import kotlin.math.abs

/**
 * A row whose main view (its last child) slides sideways to reveal the view behind it (its first
 * child), from the edge that dragEdge names: left (1) or right (2, the default).
 */
class SwipeRevealLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val dragEdge: Int
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lockDrag = false
    private var downX = 0f
    /**
     * The main view's translation at the down event, so a drag on a row that is already open
     * continues from where it rests.
     */
    private var startOffset = 0f
    private var dragging = false

    init {
        val values = context.obtainStyledAttributes(attrs, R.styleable.SwipeRevealLayout)
        dragEdge = values.getInt(R.styleable.SwipeRevealLayout_dragEdge, DRAG_EDGE_RIGHT)
        values.recycle()
    }

    /** A locked row doesn't slide. */
    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
        if (lock) close()
    }

    fun close() {
        mainView()?.translationX = 0f
    }

    private fun mainView() = if (childCount > 1) getChildAt(childCount - 1) else null

    private fun revealWidth() = (if (childCount > 1) getChildAt(0).width else 0).toFloat()

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (lockDrag || mainView() == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                startOffset = mainView()!!.translationX
                dragging = false
            }
            // The first move more than touchSlop pixels from downX returns true, which takes the
            // gesture from the child and sends the rest of it to onTouchEvent.
            MotionEvent.ACTION_MOVE -> dragging = abs(event.x - downX) > touchSlop
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val main = mainView() ?: return false
        if (lockDrag) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            // Example with a right edge and a 200 px hidden view: starting closed at 0, a 150 px
            // move left gives -150, and a 300 px move left is clamped to -200.
            MotionEvent.ACTION_MOVE -> main.translationX = clamp(startOffset + event.x - downX)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Settles open when dragged past half the hidden view, else closed.
                val open = abs(main.translationX) > revealWidth() / 2
                // Example with a right edge and a width of 200: released at -120, the row settles
                // at -200 because 120 > 100; released at -80, it returns to 0.
                main.translationX = if (open) clamp(if (dragEdge == DRAG_EDGE_LEFT) revealWidth() else -revealWidth()) else 0f
                dragging = false
            }
        }
        return true
    }

    private fun clamp(offset: Float) =
        if (dragEdge == DRAG_EDGE_LEFT) offset.coerceIn(0f, revealWidth()) else offset.coerceIn(-revealWidth(), 0f)

    private companion object {
        const val DRAG_EDGE_LEFT = 1
        const val DRAG_EDGE_RIGHT = 2
    }
}
