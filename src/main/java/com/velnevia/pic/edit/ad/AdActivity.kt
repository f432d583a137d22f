package com.velnevia.pic.edit.ad

import android.os.Bundle
import com.velnevia.pic.edit.base.BaseActivity

abstract class AdActivity : BaseActivity() {
    /** When true, the ad is shown once the page is set up. */
    open fun isAdEnabled() = false

    open fun isSwipeBackEnabled() = false

    /** Runs when the ad closes: the page's deferred action. */
    open fun adCloseCallBack() {}

    // No ad network in this build: the ad stand-ins show nothing and close at once.
    fun showAd() = adCloseCallBack()
    fun showVideoAd() = adCloseCallBack()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isAdEnabled() && !isFinishing) showAd()
    }
}
