/*
 * Compresses filePath into savePath with the given format and quality, then shows the saved file
 * in the activity's img_preview. Because the class is a () -> Unit, it can be passed wherever a
 * plain function is expected. The completion callback ignores both of its arguments and switches
 * to the UI thread before touching views.
 */
package com.velnevia.pic.edit.activity

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.util.BitmapSaver

class PreviewCompressTask(
    private val filePath: String,
    private val format: Bitmap.CompressFormat,
    private val qlt: Int,
    private val savePath: String,
    private val activity: CompressPicActivity
) : () -> Unit {

    override fun invoke() {
        BitmapSaver.compressImage(
            filePath, format, qlt, savePath
        ) { _, _ ->
            activity.runOnUiThread {
                // Only show the result while the preview button is still held
                if (activity.previewing) {
                    (activity.findCachedView(R.id.view))!!.visibility = View.VISIBLE
                    (activity.findCachedView(R.id.img_preview) as ImageView).visibility =
                        View.VISIBLE
                    Glide.with(activity)
                        .load(savePath).into(
                            activity.findCachedView(R.id.img_preview) as ImageView
                        )
                }
            }
        }
    }
}
