/*
 * Response wrapper holding code, message and non-null switch settings data.
 */
package com.velnevia.pic.edit.entity

class SwitchSetModel{
    var code = 0
    var msg = ""
    var data = SwitchSetData()
}
