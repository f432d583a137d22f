package com.velnevia.pic.edit.view

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/** Asks for one line of text; the listener gets it trimmed, only when not empty. */
class InputDialog(private val context: Context, private val title: String, private val hint: String) {
    private var listener: ((String) -> Unit)? = null

    fun setListener(listener: (String) -> Unit): InputDialog {
        this.listener = listener
        return this
    }

    fun show() {
        val input = EditText(context).apply { this.hint = this@InputDialog.hint; setSingleLine() }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) listener?.invoke(text)
            }
            .show()
    }
}
