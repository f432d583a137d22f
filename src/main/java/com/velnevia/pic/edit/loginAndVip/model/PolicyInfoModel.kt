/*
 * A response holder with a code, a message and a nested policy object.
 */
package com.velnevia.pic.edit.loginAndVip.model

class PolicyInfoModel {
    var code = 0
    var msg = ""
    /**
     * Starts as an empty object, so obj is never null by default.
     */
    var obj = PolicyInfoObjModel()
    override fun toString(): String {
        return "PolicyInfoModel(code=$code, msg='$msg', obj=$obj)"
    }
}
