/*
 * Non-cancelable dialog whose positive button reports clicks through the given callback, at most
 * once per 200 ms. The init block sets the layout and blocks dismissal by back press or outside
 * touch, so the dialog stays until code dismisses it. It then styles the button with the passed
 * background and attaches ThrottledClickListener, which stores each accepted click time on the
 * view and calls the event with 1.
 */
package com.velnevia.pic.edit.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Checkable
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.util.singleclick.getLastClickTime
import com.velnevia.pic.edit.util.singleclick.setLastClickTime
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView

class VipExpireDialog(context: Context, backgroundRes: Int, event: (Int) -> Unit) : Dialog(context, 2131820790) {

    // Ignores repeated clicks within the interval, except on checkable views
    class ThrottledClickListener(
        private val target: View, private val interval: Long, private val event: (Int) -> Unit
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            val now = System.currentTimeMillis()
            val last = target.getLastClickTime()
            // The comparison is strictly greater. With the last click at 1000 ms, a click at 1200
            // is ignored and a click at 1201 passes.
            if (now - last > interval || target is Checkable) {
                target.setLastClickTime(now)
                (target as QMUIAlphaTextView).run {
                    event(1)
                }
            }
        }
    }

    init {
        setContentView(2131427405)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        findViewById<QMUIAlphaTextView>(R.id.tvPositive).apply {
            setBackgroundResource(backgroundRes)
            setOnClickListener(ThrottledClickListener(this, 200, event))
        }
    }

}
