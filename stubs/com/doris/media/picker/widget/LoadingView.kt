// Stands in for the doris media picker's LoadingView: a loading spinner, or a no-permission text with a button.
package com.doris.media.picker.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val dp = resources.displayMetrics.density
    private val progress = ProgressBar(context)
    private val border = GradientDrawable().apply { setStroke((1 * dp).toInt(), Color.GRAY); cornerRadius = 16 * dp }
    private val button = TextView(context).apply {
        text = "去授权"
        background = border
        setPadding((24 * dp).toInt(), (6 * dp).toInt(), (24 * dp).toInt(), (6 * dp).toInt())
    }
    private val noPermission = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(TextView(context).apply { text = "需要存储权限才能查看文件"; setPadding(0, 0, 0, (12 * dp).toInt()) })
        addView(button)
    }

    init {
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(noPermission, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        showLoading()
    }

    fun showLoading() {
        visibility = VISIBLE
        progress.visibility = VISIBLE
        noPermission.visibility = GONE
    }

    fun showNoPermission() {
        visibility = VISIBLE
        progress.visibility = GONE
        noPermission.visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun setBtnClickListener(listener: View.OnClickListener) = button.setOnClickListener(listener)

    fun setPermissionBtnColor(color: Int) = button.setTextColor(color)

    fun setPermissionBtnBorderColor(color: Int) = border.setStroke((1 * dp).toInt(), color)
}
