package com.velnevia.pic.edit.util

import android.content.Context

/** Int values in the SharedPreferences file [fileName]. */
class SpUtils(context: Context, fileName: String) {
    private val sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun getInt(key: String, def: Int): Int = sp.getInt(key, def)

    fun putInt(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }
}
