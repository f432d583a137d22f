/*
 * Shared helpers for picker tests, plus the picker tests themselves. writeImage puts JPEGs in DCIM
 * with controlled modification times, since the picker lists newest first. openPicker, item,
 * confirm and picked let other tests drive SelectPicVideoActivity and read its result. The tests
 * cover the count limit, removing an item from the selection strip, a video returned at once on
 * tap, asking for all-files access before loading, and ImgPreviewActivity opening at a position or
 * closing with no paths.
 */
package com.velnevia.pic.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doris.media.picker.model.MediaModel
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.velnevia.pic.edit.activity.ImgPreviewActivity
import com.velnevia.pic.edit.activity.SelectPicVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Writes a small image under shared storage (DCIM), with its last-modified time set to [age] seconds ago. */
internal fun writeImage(name: String, age: Int = 0, w: Int = 40, h: Int = 30): File =
    File(Environment.getExternalStorageDirectory(), "DCIM/$name").apply {
        // Creates DCIM if it is missing; the path always has a parent, so !! holds.
        parentFile!!.mkdirs()
        // The bytes are JPEG even for a name ending in .png, as c.png in pickTwoOfThreeImages
        // shows.
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // age 10 sets the time 10000 ms back, so a larger age sorts later in the picker.
        setLastModified(System.currentTimeMillis() - age * 1000L)
    }

internal fun title(a: Activity) = a.findViewById<QMUITopBarLayout>(R.id.topBar).titleView!!.text.toString()

/** Opens the picker with [intent] and waits until it shows [n] items. */
internal fun openPicker(intent: Intent, n: Int): SelectPicVideoActivity {
    val a = Robolectric.buildActivity(SelectPicVideoActivity::class.java, intent).setup().visible().get()
    val grid = a.findViewById<RecyclerView>(R.id.recycler_list_file)
    // itemCount must equal n exactly; with n 0 no holder is awaited, otherwise the last row must
    // be bound so item() can reach it.
    waitUntil { grid.adapter!!.itemCount == n && (n == 0 || grid.findViewHolderForAdapterPosition(n - 1) != null) }
    return a
}

/**
 * Waits for the holder at i and returns its item view; selection taps go to its iv_check child.
 */
internal fun SelectPicVideoActivity.item(i: Int): View = findViewById<RecyclerView>(R.id.recycler_list_file).run {
    waitUntil { findViewHolderForAdapterPosition(i) != null }
    findViewHolderForAdapterPosition(i)!!.itemView
}

internal fun SelectPicVideoActivity.confirm() = findViewById<View>(R.id.topbar_right_confirm).performClick()

/**
 * Takes the MediaModel list under "data" from the result and keeps only the names, in the order
 * they were tapped.
 */
internal fun picked(a: Activity): List<String> =
    shadowOf(a).resultIntent.getParcelableArrayListExtra<MediaModel>("data")!!.map { it.name }

/** Pick media in SelectPicVideoActivity; preview images in ImgPreviewActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerTest {
    private val app get() = App.getContext()
    /**
     * A bare intent; tests add extras such as count, name and data_type.
     */
    private fun picker() = Intent(app, SelectPicVideoActivity::class.java)

    @Test fun pickTwoOfThreeImages() {
        sharedStorage(true)
        writeImage("a.jpg", 30); writeImage("b.jpg", 20); writeImage("c.png", 10)
        // count 2 caps the selection; the name extra appears as a hint next to the limit text.
        val a = openPicker(picker().putExtra("count", 2).putExtra("name", "请选择图片"), 3)
        assertEquals("图片", title(a))
        assertTrue(windowTexts(a).containsAll(listOf("请选择图片", "最多2张哦！")))
        // Newest first: c, b, a. Pick c and a, then try b past the limit.
        a.item(0).findViewById<View>(R.id.iv_check).performClick()
        a.item(2).findViewById<View>(R.id.iv_check).performClick()
        a.item(1).findViewById<View>(R.id.iv_check).performClick()
        // The third check is refused with this toast and the count stays at 2.
        assertEquals("图片最多选择数为2", ShadowToast.getTextOfLatestToast())
        waitUntil { a.findViewById<TextView>(R.id.iv_text_select_num).text == "2" }
        saveScreen("picker", a.window.decorView)
        // The selection bar is shown while anything is selected.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_sel_data).visibility)
        a.confirm()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Result order follows the taps: c first, then a.
        assertEquals(listOf("c.png", "a.jpg"), picked(a))
        assertTrue(a.isFinishing)
    }

    @Test fun stripDeleteAndNothingSelected() {
        sharedStorage(true)
        writeImage("a.jpg")
        val a = openPicker(picker().putExtra("count", 9), 1)
        a.item(0).findViewById<View>(R.id.iv_check).performClick()
        val strip = a.findViewById<RecyclerView>(R.id.iv_select_pic_list)
        waitUntil { strip.findViewHolderForAdapterPosition(0) != null }
        strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_delete_select).performClick()
        // Removing the only item from the strip hides the bar again.
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_sel_data).visibility)
        a.confirm()
        // Confirming with nothing selected toasts and keeps the picker open.
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast())
        assertTrue(!a.isFinishing)
    }

    @Test fun videoTapReturnsAtOnce() {
        sharedStorage(true)
        // A 64-byte .mp4 under Movies; with data_type 2 openPicker waits for 1 item, so the image
        // a.jpg is not listed.
        File(Environment.getExternalStorageDirectory(), "Movies/v.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        writeImage("a.jpg")
        val a = openPicker(picker().putExtra("data_type", 2), 1)
        assertEquals("视频", title(a))
        // For video, a tap on the row itself returns the file and finishes, with no confirm.
        a.item(0).performClick()
        assertEquals(listOf("v.mp4"), picked(a))
        assertTrue(a.isFinishing)
    }

    @Test fun noAccessAsksThenLoads() {
        sharedStorage(false)
        writeImage("a.jpg", 10); writeImage("b.jpg")
        // Without access the grid still has one item, the empty placeholder.
        val a = openPicker(picker(), 1)
        // The first child of that row carries the "暂无文件" text and takes the tap.
        val empty = (a.item(0) as ViewGroup).getChildAt(0)
        assertEquals(listOf("暂无文件"), texts(empty))
        empty.performClick()
        val ask = shadowOf(a).nextStartedActivityForResult
        // The tap asks for all-files access through this settings action.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.intent.action)
        allFilesAccess(true)
        // Access is granted before the result is replayed, so the picker reloads and lists both
        // images.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val grid = a.findViewById<RecyclerView>(R.id.recycler_list_file)
        waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        // count 1: a tap replaces the selection.
        a.item(0).findViewById<View>(R.id.iv_check).performClick()
        a.item(1).findViewById<View>(R.id.iv_check).performClick()
        a.confirm()
        // b has age 0 and sits at index 0, a has age 10 at index 1; a was tapped last, so only
        // a.jpg is returned.
        assertEquals(listOf("a.jpg"), picked(a))
    }

    @Test fun previewOpensAtPositionOrCloses() {
        // Three images of width 8, 16 and 24, all 30 high, and Position 2 selects c.jpg.
        val paths = arrayListOf(writeImage("a.jpg", w = 8).path, writeImage("b.jpg", w = 16).path, writeImage("c.jpg", w = 24).path)
        val a = Robolectric.buildActivity(ImgPreviewActivity::class.java,
            Intent(app, ImgPreviewActivity::class.java).putStringArrayListExtra("Paths", paths).putExtra("Position", 2))
            .setup().visible().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler_img_preview)
        waitUntil { (list.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 2 }
        val page = list.findViewHolderForAdapterPosition(2)!!.itemView as ImageView
        // Each page is as wide as the list.
        assertEquals(list.width, page.width)
        // Glide decodes the page's own file (24x30).
        waitUntil { page.drawable != null }
        // 24 / 30 = 0.8, against 0.27 and 0.53 for a and b, so the drawable must come from c.jpg.
        assertEquals(0.8, page.drawable.intrinsicWidth.toDouble() / page.drawable.intrinsicHeight, 0.02)
        // Without Paths the preview finishes during setup and starts nothing.
        val none = Robolectric.buildActivity(ImgPreviewActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        assertNull(shadowOf(none).nextStartedActivity)
    }
}
