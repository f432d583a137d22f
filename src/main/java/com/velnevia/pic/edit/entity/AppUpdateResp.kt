/*
 * Response wrapper with code, message and a non-null default update model.
 */
package com.velnevia.pic.edit.entity

import androidx.annotation.Keep

@Keep
class AppUpdateResp {
    var code = 0
    var msg = ""
    var obj = AppUpdateModel()
}
