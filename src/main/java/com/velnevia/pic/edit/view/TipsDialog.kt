/*
 * Shows an AlertDialog about the four-digit private-album password: 重新输入 calls toReset and 知道了
 * calls clickQuery. Because the dialog is cancelable by default, back or an outside tap closes it
 * without calling either method.
 */
package com.velnevia.pic.edit.view

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Explains the private-album password before it is first set. */
class TipsDialog(private val context: Context, private val listener: OnTipsDialogClickListener) {
    interface OnTipsDialogClickListener {
        fun toReset()
        fun clickQuery()
    }

    fun show() {
        AlertDialog.Builder(context)
            .setTitle("温馨提示")
            .setMessage("请设置4位数字密码，之后打开隐私相册需要输入该密码，请牢记。")
            .setNegativeButton("重新输入") { _, _ -> listener.toReset() }
            .setPositiveButton("知道了") { _, _ -> listener.clickQuery() }
            .show()
    }
}
