// Stands in for QMUI arch's SwipeBackLayout (com.qmuiteam.qmui.arch.SwipeBackLayout): a FrameLayout whose swipe-back can be switched off.
package com.qmuiteam.qmui.arch

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Holds the swipe-back switch; the gesture itself isn't built. */
class SwipeBackLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var swipeBackEnabled = true

    fun setEnableSwipeBack(enable: Boolean) {
        swipeBackEnabled = enable
    }
}
