/*
 * Holds a mutable list of image strings that starts empty.
 */
package com.velnevia.pic.edit.entity

class ClearResembleModel{
    val imgs=ArrayList<String>()
}
