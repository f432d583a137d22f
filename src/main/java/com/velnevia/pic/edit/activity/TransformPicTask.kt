/*
 * Converts one image file to another format in the app's save directory and, while the activity is
 * previewing, shows the result. The class is a function object: invoke runs transform. transform
 * uses convertRaw for formatIndex 3 and otherwise uses convertImage with a mapped
 * Bitmap.CompressFormat. Both callbacks switch to the main thread before touching any views.
 */
package com.velnevia.pic.edit.activity

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.util.BitmapSaver
import com.velnevia.pic.edit.util.FileSizeFormatter

/**
 * 开始转换图片格式
 */
private class TransformPicTask(
    private val resultFormat: String,
    private val formatIndex: Int,
    private val filePath: String,
    private val activity: TransformPicActivity
) : () -> Unit {
    override fun invoke() {
        transform()
    }

    private fun transform() {
        // The file name comes from FileSizeFormatter.createFileName() and the extension from
        // resultFormat. So the suffix follows the format string, while the encoder follows
        // formatIndex.
        val newFilePath =
            App.getContext().getSavePath() + "/" + FileSizeFormatter.createFileName() + "." + resultFormat
        // Index 3 goes through convertRaw instead of re-encoding a Bitmap.
        if (formatIndex == 3) {
            BitmapSaver.convertRaw(
                filePath,
                newFilePath
            ) { _, _ ->
                activity.runOnUiThread {
                    // Views are touched only on the main thread and only while previewing is true.
                    // Otherwise the file is still written but not previewed.
                    if (activity.previewing) {
                        activity.findViewById<View>(R.id.view).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.img_preview).visibility =
                            View.VISIBLE
                        Glide.with(activity).load(newFilePath)
                            .into(activity.findViewById(R.id.img_preview))
                    }

                }
            }
        } else {
            // Indexes other than 0, 1 and 4 fall back to JPEG. For example, formatIndex 2 encodes
            // JPEG data into a file whose extension is still resultFormat.
            val compressFormat: Bitmap.CompressFormat = when (formatIndex) {
                0 -> Bitmap.CompressFormat.JPEG
                1 -> Bitmap.CompressFormat.PNG
                4 -> Bitmap.CompressFormat.WEBP

                else -> Bitmap.CompressFormat.JPEG
            }
            BitmapSaver.convertImage(
                filePath,
                newFilePath, compressFormat
            ) { _, _ ->
                activity.runOnUiThread {
                    // This is the same preview step as the convertRaw branch: the overlay view and
                    // img_preview become visible and the new file is loaded.
                    if (activity.previewing) {
                        activity.findViewById<View>(R.id.view).visibility = View.VISIBLE
                        activity.findViewById<ImageView>(R.id.img_preview).visibility =
                            View.VISIBLE
                        Glide.with(activity).load(newFilePath)
                            .into(activity.findViewById(R.id.img_preview))
                    }

                }
            }
        }
    }
}
