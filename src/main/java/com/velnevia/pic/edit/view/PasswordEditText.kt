package com.velnevia.pic.edit.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The private-album password box: reports the password once all LENGTH characters are typed. */
class PasswordEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    private var onFinish: ((String) -> Unit)? = null

    init {
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s?.length == LENGTH) onFinish?.invoke(s.toString())
            }
        })
    }

    fun setOnInputFinishListener(listener: (String) -> Unit) {
        onFinish = listener
    }

    companion object {
        private const val LENGTH = 4
    }
}
