package com.velnevia.pic.edit

import android.app.Application
import android.os.Environment
import org.litepal.LitePal
import rxhttp.wrapper.param.RxHttp
import update.UpdateAppUtils
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        LitePal.initialize(this)
        RxHttp.setBaseUrl(getString(R.string.base_url))
        UpdateAppUtils.init(this)
    }

    // All app folders live under the app's external files folder and are created on demand.
    private fun dir(name: String): String =
        File(getExternalFilesDir(null) ?: filesDir, name).apply { mkdirs() }.absolutePath

    fun getSavePath() = dir("save")
    fun getAlbumPath() = dir("album")
    fun getImgPath() = dir("img")
    fun getVideoPath() = dir("video")
    fun getCachePath() = dir("cache")

    /** 1 = Pictures/Screenshots, 2 = DCIM/Screenshots. */
    fun getSystemScreenshotPath(type: Int): String = File(
        Environment.getExternalStorageDirectory(),
        if (type == 1) "Pictures/Screenshots" else "DCIM/Screenshots"
    ).absolutePath

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getContext(): App = instance
    }
}
