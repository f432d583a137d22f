package com.velnevia.pic.edit.util.singleclick

import android.view.View

/** Time of a view's last accepted click, kept in a view tag. */
private const val KEY_LAST_CLICK = 0x7f7f0001

fun View.getLastClickTime(): Long = getTag(KEY_LAST_CLICK) as? Long ?: 0L

fun View.setLastClickTime(time: Long) {
    setTag(KEY_LAST_CLICK, time)
}
