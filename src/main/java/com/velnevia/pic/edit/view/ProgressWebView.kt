/*
 * A WebView with JavaScript enabled whose own WebViewClient passes every onPageFinished to one
 * optional listener. Setting a listener replaces the previous one, and pages that finish before
 * one is set are not reported.
 */
package com.velnevia.pic.edit.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

/** A WebView that runs page scripts and reports when a page has finished loading. */
@SuppressLint("SetJavaScriptEnabled")
class ProgressWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    interface OnPageFinishedListener {
        fun onPageFinished()
    }

    private var listener: OnPageFinishedListener? = null

    init {
        settings.javaScriptEnabled = true
        // A client that a caller assigns later replaces this one, and the listener then stops
        // being called.
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                listener?.onPageFinished()
            }
        }
    }

    fun setOnPageFinishedListener(listener: OnPageFinishedListener) {
        this.listener = listener
    }
}
