package com.velnevia.pic.edit.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import com.velnevia.pic.edit.manager.UserManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Stored password, format lists, video duration, time/date text and the per-function usage record. */
object DateUtil {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE)

    fun getPassword(context: Context): String = prefs(context).getString("password", "") ?: ""

    fun savePassword(context: Context, password: String) {
        prefs(context).edit().putString("password", password).apply()
    }

    /** Index 0 JPEG, 1 PNG, 2 JPEG, 3 kept as is (copied unchanged / original format), 4 WEBP. */
    fun getFormatList(): MutableList<String> = mutableListOf("jpg", "png", "jpeg", "raw", "webp")

    fun getVideoFormats(): MutableList<String> = mutableListOf("mp4", "avi", "mov", "mkv", "flv", "3gp")

    /** Duration in ms, 0 when it can't be read. */
    fun getVideoDuration(path: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }

    fun formatTime(ms: Long): String = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60)

    fun formatDate(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))

    /** Marks function [type] (1 EXIF, 2 image compress, 3 video compress) as used. */
    fun recordUsage(context: Context, type: Int) {
        prefs(context).edit().putBoolean("used_$type", true).apply()
    }

    /** True (run at once) for a VIP or a function not used yet; false means the ad stand-in runs first. */
    fun checkPermission(activity: Activity, type: Int): Boolean =
        UserManager.getInstance().isVip() || !prefs(activity).getBoolean("used_$type", false)
}
