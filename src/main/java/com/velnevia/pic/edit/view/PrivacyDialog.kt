package com.velnevia.pic.edit.view

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog

/** First-run consent to the privacy policy and user agreement; the answer is stored. */
object PrivacyDialog {
    interface OnClickBottomListener {
        fun onPositiveClick()
        fun onNegtiveClick()
    }

    /** Returns false when consent is already stored (no dialog shown). */
    @JvmStatic
    fun showPrivacy(activity: Activity, listener: OnClickBottomListener): Boolean {
        val sp = activity.getSharedPreferences("privacy", Context.MODE_PRIVATE)
        if (sp.getBoolean("agreed", false)) return false
        AlertDialog.Builder(activity)
            .setTitle("隐私政策和用户协议")
            .setMessage("请阅读并同意《隐私政策》和《用户协议》后开始使用。")
            .setCancelable(false)
            .setNegativeButton("不同意") { _, _ -> listener.onNegtiveClick() }
            .setPositiveButton("同意") { _, _ ->
                sp.edit().putBoolean("agreed", true).apply()
                listener.onPositiveClick()
            }
            .show()
        return true
    }
}
