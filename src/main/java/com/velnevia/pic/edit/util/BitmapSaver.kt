package com.velnevia.pic.edit.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/** Decode, encode, convert, rotate/mirror and save bitmaps. Callbacks run before the call returns. */
object BitmapSaver {

    /** Saves [bitmap] as a JPEG in [dir]; returns its path, "" when there is nothing to save. */
    fun saveBitmap(context: Context, bitmap: Bitmap?, dir: String): String {
        bitmap ?: return ""
        val file = File(dir, "IMG_${FileSizeFormatter.createFileName()}.jpg")
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file.absolutePath
    }

    /** Byte size of [path] encoded with [format] at [quality], 0 when it can't be decoded. */
    fun getCompressedSize(path: String, format: Bitmap.CompressFormat, quality: Int): Int {
        val bitmap = BitmapFactory.decodeFile(path) ?: return 0
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality, out)
        return out.size()
    }

    /** Re-encodes [src] into [dst]; cb gets (dst, true), or ("", false) on failure. */
    fun compressImage(src: String, format: Bitmap.CompressFormat, quality: Int, dst: String, cb: (String, Boolean) -> Unit) {
        val ok = try {
            val bitmap = BitmapFactory.decodeFile(src)
            File(dst).parentFile?.mkdirs()
            bitmap != null && FileOutputStream(dst).use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            false
        }
        cb(if (ok) dst else "", ok)
    }

    fun convertImage(src: String, dst: String, format: Bitmap.CompressFormat, cb: (String, Boolean) -> Unit) =
        compressImage(src, format, 100, dst, cb)

    /** Format index 3: the file is copied as it is. */
    fun convertRaw(src: String, dst: String, cb: (String, Boolean) -> Unit) {
        val ok = FileSizeFormatter.copyFile(src, dst)
        cb(if (ok) dst else "", ok)
    }

    fun rotateByDegree(bitmap: Bitmap?, degree: Int): Bitmap {
        bitmap ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply { postRotate(degree.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Mirrors [bitmap]: false = horizontal flip, true = vertical flip. */
    fun flipBitmap(bitmap: Bitmap, vertical: Boolean): Bitmap {
        val matrix = Matrix().apply { if (vertical) postScale(1f, -1f) else postScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** [path] scaled to 8x8 for the pixel-by-pixel similarity scan, null when it can't be decoded. */
    fun getBitmap(path: String): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = maxOf(1, minOf(options.outWidth, options.outHeight) / 64)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        return Bitmap.createScaledBitmap(bitmap, 8, 8, true)
    }
}
