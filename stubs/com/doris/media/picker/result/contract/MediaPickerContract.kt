// Stands in for the doris media picker's MediaPickerContract: picks media through the system picker.
package com.doris.media.picker.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.MediaPickerResult
import com.doris.media.picker.utils.MediaUtils

/** Opens the system picker for the asked type and count; the picked uris come back as MediaModels. */
class MediaPickerContract : ActivityResultContract<MediaPickerParameter, MediaPickerResult>() {
    private var param = MediaPickerParameter()
    private var context: Context? = null

    override fun createIntent(context: Context, input: MediaPickerParameter): Intent {
        param = input
        this.context = context.applicationContext
        val mime = when (input.type) { 2 -> "video/*"; 3 -> "audio/*"; else -> "image/*" }
        return Intent(Intent.ACTION_PICK).setDataAndType(MediaUtils.contentUri(input.type), mime)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.maxCount > 1)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): MediaPickerResult {
        val uris = ArrayList<Uri>()
        if (resultCode == Activity.RESULT_OK && intent != null) {
            val clip = intent.clipData
            if (clip != null) for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            else intent.data?.let { uris.add(it) }
        }
        val ctx = context
        val list = if (ctx == null) ArrayList()
        else ArrayList(uris.take(param.maxCount).mapNotNull { MediaUtils.fromUri(ctx, it, param.type) })
        return MediaPickerResult(list.isNotEmpty() && list.size >= param.minCount, param.code, list)
    }
}
