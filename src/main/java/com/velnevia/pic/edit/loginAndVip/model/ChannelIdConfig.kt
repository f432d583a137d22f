/*
 * Turns the app_channel string resource into a numeric channel id, for example "vivo" gives 9.
 */
package com.velnevia.pic.edit.loginAndVip.model

import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R

object ChannelIdConfig {
    private val values = hashMapOf("huawei" to 8, "vivo" to 9, "xiaomi" to 11, "oppo" to 12, "tecent" to 13, "wandoujia" to 14, "three" to 15, "baidu" to 16, "meizu" to 17, "honor" to 21)
    @JvmStatic
    val value: Int?
        get() = values[App.getContext().getString(R.string.app_channel)]
}
