package com.velnevia.pic.edit.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog

/** A short tip; posted to the main thread so any thread may call it. The view only supplies the context. */
internal fun toastTip(v: View, msg: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(v.context, msg, Toast.LENGTH_SHORT).show() }
}

abstract class BaseActivity : AppCompatActivity() {
    val mContext: Context get() = this
    val mActivity: Activity get() = this
    private var loading: QMUITipDialog? = null

    abstract fun getLayoutId(): Int

    /** Runs after the layout is set, before the activity starts. */
    abstract fun init()

    /** Runs before super.onCreate and setContentView (installSplashScreen belongs here). */
    open fun beforeSetContentView() {}

    open fun usesTopBar() = false

    /** Back key and the pages' back buttons. */
    open fun doOnBackPressed() = super.onBackPressed()

    /** Called from onDestroy. */
    open fun release() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        beforeSetContentView()
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        init()
    }

    override fun onBackPressed() = doOnBackPressed()

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    fun showLoading(msg: String = "") = runOnUiThread {
        loading?.dismiss()
        loading = QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord(msg).create().apply { show() }
    }

    fun hideLoading() = runOnUiThread {
        loading?.dismiss()
        loading = null
    }

    fun showNormalTip(v: View, msg: String) = toastTip(v, msg)
    fun showErrorTip(v: View, msg: String) = toastTip(v, msg)
    fun showSuccessTip(v: View, msg: String) = toastTip(v, msg)
}
