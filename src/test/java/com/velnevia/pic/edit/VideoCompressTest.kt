package com.velnevia.pic.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.os.Environment
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.velnevia.pic.edit.Flow.t
import com.velnevia.pic.edit.Flow.v
import com.velnevia.pic.edit.activity.*
import com.velnevia.pic.edit.adapter.SelectFileAdapter
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.fragment.HomeFragment
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.view.VideoCropSeekBar
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** The tools' way in and out: Home ▸ tool button → picker → tool → result screen. */
internal object Flow {
    /**
     * Creates DCIM if needed and overwrites any earlier file of that name.
     */
    fun file(name: String, bytes: ByteArray) =
        File(Environment.getExternalStorageDirectory(), "DCIM/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * Items load asynchronously, so it waits for them. A forced 1080×1920 layout then binds view
     * holders; a position outside that layout, or -1, gives null and `!!` fails.
     */
    fun row(a: Activity, list: Int, i: Int): View {
        val rv = a.v<RecyclerView>(list)
        waitUntil { rv.adapter!!.itemCount > 0 }
        rv.measure(1080, 1920); rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Taps Home's [button], picks [paths] (a video by a tap on it); the tool's intent, null if the picker stays. */
    fun pick(button: Int, vararg paths: String): Intent? {
        sharedStorage(true)
        shadowOf(App.getContext()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tool buttons live in HomeFragment's view, not the activity's.
        main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView().findViewById<View>(button).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val toPicker = shadowOf(main).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SelectPicVideoActivity::class.java, toPicker).setup().get()
        // Pictures are tapped on their check box and confirmed; videos are picked by a tap on the
        // row. `data_type` 2 selects the video path, and a missing extra reads as 1.
        val video = toPicker.getIntExtra("data_type", 1) == 2
        val list = R.id.recycler_list_file
        // Laying out row 0 first makes sure the adapter's list is loaded before it is searched.
        row(picker, list, 0)
        val data = (picker.v<RecyclerView>(list).adapter as SelectFileAdapter).data
        for (p in paths) row(picker, list, data.indexOfFirst { it.path == p }).let { if (video) it else it.findViewById(R.id.iv_check) }.performClick()
        if (!video) picker.v<View>(R.id.topbar_right_confirm).performClick()
        // A picker still open means nothing was accepted.
        if (!picker.isFinishing) return null
        // Delivers the picker's result to MainActivity as `onActivityResult`, which then starts
        // the tool.
        shadowOf(main).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity
    }

    /** 保存/转换 ([button]; 0: tapped already) on [a] → the result screen (its work starts 1.5 s after opening). */
    fun result(a: Activity, button: Int): Pair<Intent, CompressResultActivity> {
        if (button != 0) a.v<View>(button).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        val req = shadowOf(a).nextStartedActivityForResult.intent
        val r = Robolectric.buildActivity(CompressResultActivity::class.java, req).setup().get()
        // Advances the paused looper's clock 1.5 s, so the delayed work starts without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return req to r
    }

    fun Activity.t(id: Int) = v<TextView>(id).text.toString()

    /** 保存 on [r]: [files] go to the gallery's [dir]; [tool] closes on the result. */
    fun keep(tool: Activity, req: Intent, r: Activity, dir: String, files: List<File>) {
        r.v<View>(R.id.btn_save).performClick()
        assertTrue(files.all { File(Environment.getExternalStoragePublicDirectory(dir), it.name).isFile })
        // The result screen's code is fed back to the tool, which must then close.
        shadowOf(tool).receiveResult(req, shadowOf(r).resultCode, null)
        assertTrue(tool.isFinishing)
    }
}

/** Home ▸ 视频压缩 → picker → CompressVideoActivity (presets, slider, mute, crop) → CompressResultActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox with the other tests: one API server
class VideoCompressTest {
    @Before fun server() = startApiServer()

    /**
     * 300 000 patterned bytes, not a playable video; outputs are compared against them byte for
     * byte.
     */
    private val bytes = ByteArray(300_000) { it.toByte() }
    private val app get() = App.getContext()
    private val audio get() = app.getSystemService(AudioManager::class.java)
    /**
     * Only files with the compressed-output prefix count as results.
     */
    private val outs get() = File(app.getVideoPath()).listFiles()!!.filter { it.name.startsWith("VID_COMPRESS_") }

    private fun open(name: String): Pair<File, CompressVideoActivity> {
        val src = Flow.file(name, bytes)
        return src to Robolectric.buildActivity(CompressVideoActivity::class.java, Flow.pick(R.id.ib_2, src.path)).setup().get()
    }

    private fun save(c: Activity, button: Int = R.id.topbar_right_save_button) = Flow.result(c, button)
        .also { (_, r) -> waitUntil { r.t(R.id.tv_after_size).startsWith("压缩后:") } }

    /** While playing, the player stand-in's refresh loop re-posts itself at once: tap pause before idling. */
    private fun openCrop(i: Intent): CropVideoActivity {
        // The activity is not yet made visible: the player first runs queued tasks one at a time
        // until it plays, at most 50.
        val ctl = Robolectric.buildActivity(CropVideoActivity::class.java, i).create().start().resume()
        val p = ctl.get().v<NiceVideoFilterPlayer>(R.id.video_filter_player)
        repeat(50) { if (!p.isPlaying) shadowOf(Looper.getMainLooper()).runOneTask() }
        // Pausing stops the self-reposting refresh, so later idling ends.
        ctl.get().v<View>(R.id.qib_play).performClick()
        return ctl.visible().get()
    }

    @Test fun compressAVideoAndSave() {
        // A known volume of 5 lets the mute toggle be checked as 0 and back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val (src, c) = open("clip.mp4")
        val size = FileSizeFormatter.formatFileSize(300_000)
        assertEquals(listOf(size, size), listOf(c.t(R.id.tv_bf_size), c.t(R.id.tv_after_size))) // under 4 s: no estimate
        // The preset at position 3 sets the slider to 30%.
        Flow.row(c, R.id.rv_qlt, 3).performClick() // 流畅
        assertEquals("30%", c.t(R.id.tv_seek_size))
        c.v<View>(R.id.rb_custom).performClick()
        // One DPAD_LEFT step moves the custom slider from 30% to 20%.
        c.v<SeekBar>(R.id.mSeekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals("20%", c.t(R.id.tv_seek_size))
        for (v in listOf(0, 5)) { c.v<View>(R.id.ib_voice).performClick(); assertEquals(v, audio.getStreamVolume(AudioManager.STREAM_MUSIC)) } // mute, unmute

        val (req, r) = save(c)
        // Compression here copies the source unchanged.
        assertArrayEquals(src.readBytes(), outs.single().readBytes())
        Flow.keep(c, req, r, Environment.DIRECTORY_MOVIES, outs)
    }

    @Test fun cropExitThenCropConfirmThenCancel() {
        val (src, c) = open("long.mp4")
        // From here the clip reads as 10 s (Robolectric's retriever), for the crop screen.
        ShadowMediaMetadataRetriever.addMetadata(src.path, METADATA_KEY_DURATION, "10000")
        // The crop button belongs to the edit mode.
        c.v<View>(R.id.rb_edit).performClick()
        c.v<View>(R.id.ib_crop).performClick()
        // A stale file in the cache dir must be gone after leaving the crop screen by Back.
        val stale = File(app.getCachePath(), "old.mp4").apply { writeText("x") }
        val exit = openCrop(shadowOf(c).nextStartedActivityForResult.intent)
        exit.v<View>(R.id.topbar_left_back).performClick()
        assertTrue(exit.isFinishing && !stale.exists())

        c.v<View>(R.id.ib_crop).performClick()
        val toCrop = shadowOf(c).nextStartedActivityForResult.intent
        val crop = openCrop(toCrop)
        assertEquals("00:10", crop.t(R.id.tv_end_time))
        val bar = crop.v<VideoCropSeekBar>(R.id.video_crop_seek_bar)
        // A tap at half the bar's width on a 10 s clip moves the end to 5 s.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, bar.width / 2f, 5f, 0))
        assertEquals("00:05", crop.t(R.id.tv_end_time))
        crop.v<View>(R.id.topbar_right_button).performClick()
        waitUntil { crop.isFinishing }
        // The crop screen returns the clip's path in the `img` extra.
        val clip = File(shadowOf(crop).resultIntent.getStringExtra("img")!!)
        assertEquals(app.getCachePath(), clip.parent)
        assertArrayEquals(bytes, clip.readBytes()) // the EpEditor stand-in copies
        shadowOf(c).receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).resultIntent)

        c.v<View>(R.id.topbar_right_save_button).performClick()
        // Only peeking leaves the request queued for `save(c, 0)`, which takes it off the queue
        // itself.
        val model = shadowOf(c).peekNextStartedActivityForResult().intent.getParcelableExtra<CompressModel>("data")!!
        assertEquals(clip.path, model.desFilePath) // compresses the clip
        val r = save(c, 0).second
        val out = outs.single()
        r.v<View>(R.id.btn_cancel).performClick()
        // Cancel deletes the output and closes the result screen, while the compress screen stays
        // open.
        waitUntil { r.isFinishing && !out.exists() }
        assertFalse(c.isFinishing)
    }

    /** Compresses a 9 s clip, muted or not; the command the editor was handed. */
    private fun longClipCommand(mute: Boolean): String {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val (src, c) = open("nine.mp4")
        // The clip now reads as 9 s long.
        ShadowMediaMetadataRetriever.addMetadata(src.path, METADATA_KEY_DURATION, "9000")
        if (mute) c.v<View>(R.id.ib_voice).performClick()
        save(c)
        // `single()` also checks that exactly one command was logged.
        return ShadowLog.getLogsForTag("EpEditor").single().msg
    }

    @Test fun longClipKeepsItsSound() = assertTrue(longClipCommand(false).contains(" -vcodec copy -acodec copy "))

    /**
     * `-an` drops the audio stream; the unmuted command copies it instead.
     */
    @Test fun mutedLongClipDropsItsSound() = assertTrue(longClipCommand(true).contains(" -vcodec copy -an "))

    @Test fun alreadyProcessedVideoIsRefused() {
        // A source whose name has the output prefix is refused: a toast appears, the result screen
        // closes and nothing is written.
        val (_, r) = Flow.result(open("VID_COMPRESS_1.mp4").second, R.id.topbar_right_save_button)
        assertEquals("视频已被处理过", ShadowToast.getTextOfLatestToast())
        assertTrue(r.isFinishing)
        assertTrue(outs.isEmpty())
    }
}
