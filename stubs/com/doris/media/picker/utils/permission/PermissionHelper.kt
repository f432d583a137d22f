// Stands in for the doris media picker's PermissionHelper: PermissionUtils for a Fragment.
package com.doris.media.picker.utils.permission

import androidx.fragment.app.Fragment

object PermissionHelper {
    interface Callback : PermissionUtils.PermissionCallback

    @JvmStatic
    fun request(fragment: Fragment, reason: String, callback: Callback, vararg permissions: String) =
        PermissionUtils.requestPermission(fragment.requireActivity(), reason, callback, *permissions)
}
