package com.velnevia.pic.edit.ad

import com.velnevia.pic.edit.base.BaseFragment

abstract class AdFragment : BaseFragment() {
    /** Runs the page's pending action once the gate has passed. */
    open fun onFragmentShown() {}

    // No ad network in this build: the gate's ad shows nothing, so the page goes straight on.
    fun requestPermission() = onFragmentShown()
}
