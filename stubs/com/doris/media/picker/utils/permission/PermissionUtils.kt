// Stands in for the doris media picker's PermissionUtils: asks for permissions, then calls back once they are granted.
package com.doris.media.picker.utils.permission

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions

object PermissionUtils {
    interface PermissionCallback {
        fun onGranted()
    }

    private var seq = 0

    /**
     * Calls [callback] at once when everything is granted. Otherwise asks: all-files access (SDK 30+) through
     * its settings page, others through the system dialog; [callback] runs if they are granted afterwards.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, reason: String, callback: PermissionCallback, vararg permissions: String) {
        if (XXPermissions.isGranted(activity, *permissions)) return callback.onGranted()
        val registry = (activity as? ComponentActivity)?.activityResultRegistry ?: return
        val key = "doris_permission_${seq++}"
        if (Build.VERSION.SDK_INT >= 30 && Permission.MANAGE_EXTERNAL_STORAGE in permissions) {
            lateinit var launcher: ActivityResultLauncher<Intent>
            launcher = registry.register(key, ActivityResultContracts.StartActivityForResult()) {
                launcher.unregister()
                if (XXPermissions.isGranted(activity, *permissions)) callback.onGranted()
            }
            launcher.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName)))
        } else {
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            launcher = registry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
                launcher.unregister()
                if (result.values.all { it }) callback.onGranted()
            }
            launcher.launch(permissions.map { if (it == Permission.MANAGE_EXTERNAL_STORAGE) Permission.WRITE_EXTERNAL_STORAGE else it }.toTypedArray())
        }
    }
}
