package com.velnevia.pic.edit.ad

object AdConfig {
    // No ad network in this build.
    const val adDisabled = true
}
