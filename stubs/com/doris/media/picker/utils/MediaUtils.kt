// Stands in for the doris media picker's MediaUtils: loads media from shared storage, deletes, exports and media-scans files.
package com.doris.media.picker.utils

import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.doris.media.picker.model.MediaModel
import java.io.File
import kotlin.concurrent.thread

object MediaUtils {
    private val main = Handler(Looper.getMainLooper())

    internal fun contentUri(type: Int): Uri = when (type) {
        2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        3 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }

    /** Images, newest first; with [path] only those directly in that folder. The list arrives on the main thread. */
    @JvmStatic
    fun loadImage(context: Context, path: String? = null, callback: (ArrayList<MediaModel>) -> Unit) = load(1, path, callback)

    @JvmStatic
    fun loadVideo(context: Context, callback: (ArrayList<MediaModel>) -> Unit) = load(2, null, callback)

    @JvmStatic
    fun loadAudio(context: Context, callback: (ArrayList<MediaModel>) -> Unit) = load(3, null, callback)

    private fun load(type: Int, folder: String?, callback: (ArrayList<MediaModel>) -> Unit) {
        thread { val list = query(type, folder?.trimEnd('/')); main.post { callback(list) } }
    }

    private val extensions = mapOf(
        1 to setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic"),
        2 to setOf("mp4", "3gp", "mkv", "mov", "avi", "webm", "flv"),
        3 to setOf("mp3", "aac", "m4a", "wav", "ogg", "flac", "amr"),
    )

    /** Walks shared storage (all-files access), or only [dir] itself, for files of the type; newest first. */
    private fun query(type: Int, dir: String?): ArrayList<MediaModel> {
        val exts = extensions.getValue(type)
        val root = dir?.let { File(it) } ?: Environment.getExternalStorageDirectory()
        val files = (if (dir != null) root.listFiles()?.asSequence() ?: emptySequence() else root.walkTopDown()
            .onEnter { it == root || !it.name.startsWith(".") && it.path != File(root, "Android").path })
            .filter { it.isFile && it.extension.lowercase() in exts }
        return files.sortedByDescending { it.lastModified() }
            .mapTo(ArrayList()) { MediaModel(it.path, it.name, it.length(), it.lastModified(), type, duration(it.path, type)) }
    }

    private fun duration(p: String, type: Int) = if (type == 1) 0L else runCatching {
        MediaMetadataRetriever().run { setDataSource(p); val d = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); release(); d!!.toLong() }
    }.getOrDefault(0L)

    /** A picked uri as a MediaModel: a file uri's path, a MediaStore row's DATA, else a copy in the cache folder. */
    internal fun fromUri(context: Context, uri: Uri, type: Int): MediaModel? {
        val path = if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else runCatching {
            context.contentResolver.query(uri, arrayOf(MediaColumns.DATA), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: runCatching {
            val f = File(context.cacheDir, "picked_${System.currentTimeMillis()}_${uri.lastPathSegment}")
            context.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            f.path
        }.getOrNull()
        return path?.let { p ->
            val f = File(p)
            MediaModel(p, f.name, f.length(), f.lastModified(), type, duration(p, type))
        }
    }

    /** Deletes the file and its MediaStore row. */
    @JvmStatic
    fun deleteImage(context: Context, path: String) {
        File(path).delete()
        context.contentResolver.delete(MediaStore.Files.getContentUri("external"), "${MediaColumns.DATA}=?", arrayOf(path))
    }

    /** Exports a result file to the gallery: copies it into the public Pictures (Movies for video) folder and scans it; no path, nothing to export. */
    @JvmStatic
    fun v(context: Context, path: String?) {
        val src = File(path ?: return)
        if (!src.isFile) return
        val video = src.extension.lowercase() in setOf("mp4", "3gp", "mkv", "mov", "avi", "flv", "webm")
        val dir = Environment.getExternalStoragePublicDirectory(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        dir.mkdirs()
        val dest = File(dir, src.name)
        if (dest.canonicalPath != src.canonicalPath) src.copyTo(dest, true)
        scan(context, dest.path)
    }

    /** Media-scans a file, or every file in a folder. */
    @JvmStatic
    fun refreshSystemMedia(context: Context, path: String) =
        scan(context, *(File(path).listFiles()?.map { it.path }?.toTypedArray() ?: arrayOf(path)))

    /** Scanning both paths drops the old entry and adds the new one. */
    @JvmStatic
    fun notifyFileRenamed(context: Context, oldPath: String, newPath: String) = scan(context, oldPath, newPath)

    private fun scan(context: Context, vararg paths: String) =
        MediaScannerConnection.scanFile(context.applicationContext, paths, null, null)
}
