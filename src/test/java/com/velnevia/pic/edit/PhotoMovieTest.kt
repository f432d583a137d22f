/*
 * Tests the photo movie flow from the main screen's 电子相册 button. Two 9x9 JPEGs are written to
 * external storage, the picker is driven to choose them, and AlbumMusicActivity is opened with the
 * result. choose() opens a style panel, taps one entry and closes the panel. Private fields of the
 * activity are then read by reflection to check what the taps set. One test saves the movie and
 * inspects the output file; the other picks music and checks that back closes the panel before the
 * screen.
 */
package com.velnevia.pic.edit

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.hw.photomovie.PhotoMovieFactory.PhotoMovieType
import com.velnevia.pic.edit.activity.*
import com.velnevia.pic.edit.adapter.SelectFileAdapter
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
import java.util.concurrent.TimeUnit

/** Home ▸ 电子相册 → pick images → AlbumMusicActivity styles the photo movie and saves it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoMovieTest {
    /**
     * m1.jpg and m2.jpg at the storage root, written in setUp.
     */
    private val photos = (1..2).map { File(Environment.getExternalStorageDirectory(), "m$it.jpg") }

    @Before fun setUp() {
        startApiServer()
        sharedStorage(true)
        shadowOf(App.getContext()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        photos.forEach { f -> f.outputStream().use { Bitmap.createBitmap(9, 9, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /**
     * Runs main-looper tasks due within the next 300 ms, so posted UI work is done before the next
     * step.
     */
    private fun idle() = ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)

    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().visible().get()
    }

    /** In the picker [from] opened: checks the first [n] items, confirms, hands the result back. */
    private fun pick(from: Activity, n: Int) {
        // The intent is peeked before follow consumes it, so the picker's result can be replayed
        // against the same request.
        val i = shadowOf(from).peekNextStartedActivity()
        val sel = follow(from, SelectPicVideoActivity::class.java)
        val rv = sel.findViewById<RecyclerView>(R.id.recycler_list_file)
        // Waits until the adapter holds at least n files and row n-1 is bound, so every row tapped
        // below exists.
        waitUntil { (rv.adapter as SelectFileAdapter).data.size >= n && rv.findViewHolderForAdapterPosition(n - 1) != null }
        for (p in 0 until n) rv.findViewHolderForAdapterPosition(p)!!.itemView.findViewById<View>(R.id.iv_check).performClick()
        sel.findViewById<View>(R.id.topbar_right_confirm).performClick()
        // Hands the picker's result code and intent back to the screen that opened it.
        shadowOf(from).receiveResult(i, shadowOf(sel).resultCode, shadowOf(sel).resultIntent)
        idle()
    }

    private fun movie(): AlbumMusicActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Three fragments means the main screen's tabs have been created.
        waitUntil { main.supportFragmentManager.fragments.size == 3 }
        main.findViewById<View>(R.id.ib_6).performClick() // 电子相册
        idle()
        pick(main, 2)
        return follow(main, AlbumMusicActivity::class.java)
    }

    /**
     * Reads a private field by name; a renamed field fails the test with NoSuchFieldException.
     */
    private fun field(a: Any, name: String): Any? = a.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(a)

    /** Opens a panel, taps item [pos], closes the panel by tapping the movie. */
    private fun choose(a: Activity, button: Int, list: Int, pos: Int) {
        a.findViewById<View>(button).performClick()
        idle()
        val rv = a.findViewById<RecyclerView>(list)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        // Tapping the movie view closes the open panel, which the assertion below checks.
        a.findViewById<View>(R.id.v_make_album).performClick()
        idle()
        assertEquals(View.GONE, rv.visibility)
    }

    @Test fun pickFilterTransitionSave() {
        val a = movie()
        saveScreen("album-music", a.window.decorView)
        choose(a, R.id.qib_filter, R.id.recycler_filter, 1) // 黑白
        // The types held in private fields are checked rather than rendered frames.
        assertTrue((field(a, "movieRenderer") as com.hw.photomovie.render.b).filter is com.hw.photomovie.moviefilter.c)
        choose(a, R.id.qib_turn, R.id.recycler_turn, 1) // 下上
        // Position 1 of the turn list sets the movie type to VERTICAL_TRANS.
        assertEquals(PhotoMovieType.VERTICAL_TRANS, (field(a, "photoMovie") as com.hw.photomovie.a<*>).type)

        a.findViewById<View>(R.id.topbar_right_save_button).performClick()
        waitUntil { a.isFinishing }
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast())
        // single() fails unless the save folder holds exactly one file.
        val out = File(App.getContext().getSavePath()).listFiles()!!.single()
        assertTrue(out.name.endsWith(".mp4") && out.path in ShadowMediaScannerConnection.getSavedPaths())
        // The output length must equal m1.jpg's length plus m2.jpg's.
        assertEquals(photos.sumOf { it.length() }, out.length()) // the recorder stand-in writes the photos' bytes
    }

    @Test fun musicPickedAndBackClosesPanelFirst() {
        val song = File(Environment.getExternalStorageDirectory(), "song.mp3").apply { writeBytes(ByteArray(64)) }
        val a = movie()
        a.findViewById<View>(R.id.qib_music).performClick()
        // The music button starts the picker with data_type 3.
        assertEquals(3, shadowOf(a).peekNextStartedActivity().getIntExtra("data_type", 0))
        pick(a, 1)
        // Picking the first item puts song.mp3's path into musicPath.
        assertEquals(song.path, field(a, "musicPath"))

        a.findViewById<View>(R.id.qib_turn).performClick()
        idle()
        // The first back only hides the open turn panel; the second finishes the screen.
        a.onBackPressed()
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.recycler_turn).visibility)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
