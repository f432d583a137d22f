/*
 * Shows a consent dialog that cannot be cancelled and whose message has two tappable titles, each
 * opening PrivacyActivity with its list index. Tapping 同意 writes the "agreed" flag to the
 * "privacy" preferences, so every later call returns false without showing anything. Tapping 不同意
 * only notifies the listener and writes nothing, so the dialog appears again on the next call.
 */
package com.velnevia.pic.edit.view

import android.app.Activity
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velnevia.pic.edit.activity.PrivacyActivity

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
        // A missing key reads as false, so on a fresh install the dialog is shown.
        if (sp.getBoolean("agreed", false)) return false
        // Each title opens its page: 0 the privacy policy, 1 the user agreement.
        val message = SpannableString("请阅读并同意《隐私政策》和《用户协议》后开始使用。")
        listOf("《隐私政策》", "《用户协议》").forEachIndexed { type, title ->
            val start = message.indexOf(title)
            // The span runs from the first occurrence of the title through its last character, so
            // the book-title marks are part of the tappable text.
            message.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = PrivacyActivity.launch(activity, type)
            }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // setCancelable(false) blocks back and outside taps, so the dialog closes only through one
        // of the two buttons and the listener always hears the choice.
        AlertDialog.Builder(activity)
            .setTitle("隐私政策和用户协议")
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("不同意") { _, _ -> listener.onNegtiveClick() }
            .setPositiveButton("同意") { _, _ ->
                sp.edit().putBoolean("agreed", true).apply()
                // The flag is written before the listener runs, and apply() saves it without
                // blocking.
                listener.onPositiveClick()
            }
            .show()
            .findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        // The listener's methods are only called after a button tap, never during this call.
        return true
    }
}
