/*
 * Plain holder for a resource id with its size and total size.
 */
package com.velnevia.pic.edit.entity

class ClearModel {
    var resId = 0
    var size = 0L
    var totalSize = 0L
}
