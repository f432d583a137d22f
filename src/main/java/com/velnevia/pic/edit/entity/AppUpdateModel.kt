/*
 * Kept update payload: renew flag defaults to 1, plus version, package and notes.
 */
package com.velnevia.pic.edit.entity

import androidx.annotation.Keep

@Keep
class AppUpdateModel {
    var isRenew = 1//是否需要更新
    var versionName = ""//版本号
    var apkUrl = ""//应用apk软件地址
    var appName = ""//应用安装包名字
    var renewContent=""
}
