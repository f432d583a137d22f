// Stands in for the doris media picker's MediaPickerParameter: what MediaPickerContract is asked to pick.
package com.doris.media.picker.model

/** Builder: type 1 image (default), 2 video, 3 audio; how many items may be picked. */
class MediaPickerParameter {
    var maxCount = 1
    var minCount = 1
    var type = 1
    var columns = 4
    var code = 0

    fun max(n: Int) = apply { maxCount = n }
    fun min(n: Int) = apply { minCount = n }
    fun video() = apply { type = 2 }
    fun audio() = apply { type = 3 }
    fun spanCount(n: Int) = apply { columns = n }
    fun requestCode(n: Int) = apply { code = n }
}
