/*
 * Policy payload with an id and a page URL string.
 */
package com.velnevia.pic.edit.loginAndVip.model

class PolicyInfoObjModel {
    var id = 0
    var pageUrl = ""
    override fun toString(): String {
        // The id field is left out of this text.
        return "PolicyInfoObjModel(pageUrl='$pageUrl')"
    }
}
