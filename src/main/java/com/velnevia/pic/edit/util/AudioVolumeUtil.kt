package com.velnevia.pic.edit.util

import android.content.Context
import android.media.AudioManager

/** Media (STREAM_MUSIC) volume. */
class AudioVolumeUtil(context: Context) {
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getCurrentVolume(): Int = am.getStreamVolume(AudioManager.STREAM_MUSIC)

    fun getMaxVolume(): Int = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    fun setVolume(volume: Int) {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }
}
