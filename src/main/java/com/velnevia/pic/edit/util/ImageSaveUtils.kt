package com.velnevia.pic.edit.util

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File

/** Copies an image into the public Pictures folder and has the media scanner index it. */
object ImageSaveUtils {
    fun saveImage(context: Context, path: String) {
        val src = File(path)
        val dst = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), src.name)
        if (FileSizeFormatter.copyFile(path, dst.absolutePath)) {
            MediaScannerConnection.scanFile(context, arrayOf(dst.absolutePath), null, null)
        }
    }
}
