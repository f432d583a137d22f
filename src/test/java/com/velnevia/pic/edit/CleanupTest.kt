/*
 * Robolectric tests that reach album cleanup, screenshot cleanup and similar photos from Home,
 * through the all-files-access settings round trip in fromHome. Each test writes PNGs into shared
 * storage with a chosen size, fill, corner pixel and modification time, then checks the lists, the
 * selection labels, the delete dialogs and the files left on disk. setUp clears SimilarityUtils'
 * process-wide scan state so every test scans again, and it registers an empty media provider that
 * the app's MediaStore deletes can reach.
 */
package com.velnevia.pic.edit

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnevia.pic.edit.activity.CleanupActivity
import com.velnevia.pic.edit.activity.ClearResembleActivity
import com.velnevia.pic.edit.activity.ImgPreviewActivity
import com.velnevia.pic.edit.activity.MainActivity
import com.velnevia.pic.edit.adapter.ClearResembleAdapter
import com.velnevia.pic.edit.adapter.ScreenshotAdapter
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.util.SimilarityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Album cleanup, screenshot cleanup and similar photos, reached from Home after all-files access. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CleanupTest {
    /**
     * Answers every query with a null cursor and reports 0 rows for deletes and updates, so the
     * app's MediaStore calls have a provider but change nothing.
     */
    private class NoMediaRows : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before fun setUp() {
        startApiServer()
        // The device's media provider (no rows): MediaUtils.deleteImage also deletes the file's MediaStore row.
        Robolectric.buildContentProvider(NoMediaRows::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        // The similarity scan runs once per process: start each test from a fresh scan.
        SimilarityUtils.getScanState().value = false
        // Without this, groups found in an earlier test would still be present here.
        SimilarityUtils.getResembles().clear()
        // The flags are private statics: setBoolean(null, …) reaches them only through reflection,
        // and it throws if either field is missing or is not a static boolean.
        listOf("scanning", "scanDone").forEach { n ->
            SimilarityUtils::class.java.getDeclaredField(n).apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    /** Writes a [size]-px PNG of [color] (the pixel at 0,0 in [dot]) at [path] under shared storage. */
    private fun img(path: String, color: Int, size: Int = 64, time: Long = 0, dot: Int = color): String {
        // The path is relative to the external storage root, and parent folders are created as
        // needed.
        val f = File(Environment.getExternalStorageDirectory(), path).apply { parentFile!!.mkdirs() }
        // dot gives images with the same fill one different pixel, so their files are not
        // identical, as a2 and a3 are in the similar-photos test.
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(color); setPixel(0, 0, dot) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The times are ms since the epoch and set the newest-first order. A time of 0 keeps the
        // write time.
        if (time > 0) f.setLastModified(time)
        return f.path
    }

    /** Home button → all-files access settings → granted → the activity Home starts. */
    private inline fun <reified T : Activity> fromHome(button: Int): T {
        // Access starts out not granted, so Home has to send the user to settings.
        sharedStorage(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Home is ready once its three fragments are attached.
        waitUntil { main.supportFragmentManager.fragments.size == 3 }
        main.findViewById<View>(button).performClick()
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        allFilesAccess(true)
        // Access is granted before RESULT_OK is delivered, so when Home rechecks, it goes on to
        // the target screen.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null)
        // The settings intent was already consumed, so this is the next screen Home started.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(T::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(T::class.java, next).setup().visible().get()
    }

    /**
     * Waits until position i is bound, because cells appear only after the adapter has loaded.
     */
    private fun RecyclerView.cell(i: Int): View { waitUntil { findViewHolderForAdapterPosition(i) != null }; return findViewHolderForAdapterPosition(i)!!.itemView }
    private fun title(a: Activity) = a.findViewById<QMUITopBarLayout>(R.id.topBar).titleView!!.text.toString()
    private fun grid(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_screenshot)
    /**
     * The screen's current list, as file names in display order.
     */
    private fun names(a: Activity) = (grid(a).adapter as ScreenshotAdapter).data.map { File(it.path).name }
    private fun deleteText(a: Activity, id: Int = R.id.qtv_delete) = a.findViewById<TextView>(id).text.toString()
    /**
     * Builds the expected "(size)" suffix with the app's own formatter. With no paths the sum is
     * 0, which is what the label shows once nothing is selected.
     */
    private fun size(vararg p: String) = "(" + FileSizeFormatter.formatFileSize(p.sumOf { File(it).length() }) + ")"

    /**
     * Depth-first search that returns the first TextView in child order whose text matches
     * exactly.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Confirms the delete dialog; waits for the dialog to be shown first. */
    private fun confirm(message: String) {
        // Waits until the newest dialog contains the message, which also ensures an earlier dialog
        // is not confirmed by mistake.
        waitUntil { latestDialog()?.let { find(it.window!!.decorView, message) } != null }
        find(latestDialog()!!.window!!.decorView, "确定")!!.performClick()
    }

    @Test fun albumCleanupDeletesSelectedThenAll() {
        // The times make the list order new, mid, old, which the assertion on names checks.
        val old = img("DCIM/Camera/old.png", Color.RED, 64, 1_000_000_000_000)
        val mid = img("Pictures/mid.png", Color.GREEN, 32, 1_100_000_000_000)
        val new = img("Download/new.jpg", Color.BLUE, 16, 1_200_000_000_000)
        val a = fromHome<CleanupActivity>(R.id.ib_3)
        assertEquals("相册清理", title(a))
        waitUntil { names(a).size == 3 }
        assertEquals(listOf("new.jpg", "mid.png", "old.png"), names(a))
        assertEquals(4, (grid(a).layoutManager as GridLayoutManager).spanCount)
        // Position 1 is mid.png in newest-first order.
        grid(a).cell(1).findViewById<View>(R.id.imgcvhec).performClick()
        assertEquals("清理选中" + size(mid), deleteText(a))
        a.findViewById<View>(R.id.qtv_delete).performClick()
        confirm("确定删除吗？")
        waitUntil { names(a).size == 2 }
        assertFalse(File(mid).exists())
        // After the delete, the selection is empty and the label shows the size of nothing.
        assertEquals("清理选中" + size(), deleteText(a))
        grid(a).cell(0).findViewById<View>(R.id.imgcvhec).performClick()
        assertEquals("清理选中" + size(new), deleteText(a))
        // Select-all adds old.png to new.png, which was already selected.
        a.findViewById<View>(R.id.topbar_right_confirm).performClick()  // select all
        assertEquals("清理选中" + size(new, old), deleteText(a))
        a.findViewById<View>(R.id.qtv_delete).performClick()
        confirm("确定删除吗？")
        waitUntil { names(a).isEmpty() && windowTexts(a).contains("暂无相关图片") }
        assertFalse(File(new).exists() || File(old).exists())
        // The test expects this counter to reach 2 after the two confirmed deletions.
        waitUntil { a.getSharedPreferences("RecordCount", Context.MODE_PRIVATE).getInt("clearImgType1", 0) == 2 }
    }

    @Test fun albumSortsNothingSelectedAndPreview() {
        // Sizes 8, 128 and 32 px give a size order that is the reverse of their time order.
        img("a/small_new.png", Color.RED, 8, 1_200_000_000_000)
        img("a/big_old.png", Color.GREEN, 128, 1_000_000_000_000, Color.BLUE)
        img("b/mid_mid.png", Color.BLUE, 32, 1_100_000_000_000, Color.RED)
        val a = fromHome<CleanupActivity>(R.id.ib_3)
        waitUntil { names(a).size == 3 }
        a.findViewById<View>(R.id.rb_size).performClick()
        assertEquals(listOf("big_old.png", "mid_mid.png", "small_new.png"), names(a))
        // Switching back to time order brings back newest first.
        find(a.window.decorView, "按时间")!!.performClick()
        assertEquals(listOf("small_new.png", "mid_mid.png", "big_old.png"), names(a))
        a.findViewById<View>(R.id.qtv_delete).performClick()
        // Delete with nothing selected shows a toast and opens no dialog.
        waitUntil { ShadowToast.getTextOfLatestToast() == "未选择待删除文件！" }
        // Tapping the cell itself, rather than its check box, opens a preview of that single
        // image; position 2 is big_old.png in time order.
        grid(a).cell(2).performClick()
        val preview = shadowOf(a).nextStartedActivity
        assertEquals(ImgPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("big_old.png", File(preview.getStringArrayListExtra("Paths")!!.single()).name)
        val p = Robolectric.buildActivity(ImgPreviewActivity::class.java, preview).setup().get()
        assertFalse(p.isFinishing)
    }

    @Test fun screenshotCleanupListsBothScreenshotFolders() {
        val s1 = img("Pictures/Screenshots/s1.png", Color.RED)
        img("DCIM/Screenshots/s2.png", Color.GREEN)
        img("DCIM/Camera/photo.png", Color.BLUE)
        val a = fromHome<CleanupActivity>(R.id.ib_5)
        // s1's folder is the one the app reports as the screenshot path with argument 1. s2's DCIM
        // folder is listed too, while DCIM/Camera is left out.
        assertEquals(App.getContext().getSystemScreenshotPath(1), File(s1).parent)
        assertEquals("清理截图", title(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.rg_sort).visibility)
        // The order of the two screenshots is not asserted, so s1's position is looked up.
        waitUntil { names(a).size == 2 }
        assertEquals(setOf("s1.png", "s2.png"), names(a).toSet())
        val i = names(a).indexOf("s1.png")
        grid(a).cell(i).findViewById<View>(R.id.imgcvhec).performClick()
        a.findViewById<View>(R.id.qtv_delete).performClick()
        confirm("确定删除吗？")
        waitUntil { names(a) == listOf("s2.png") }
        assertFalse(File(s1).exists())
    }

    /**
     * One list of file names per similar-photo group.
     */
    private fun groups(a: Activity) = (a.findViewById<RecyclerView>(R.id.recycler_img).adapter as
        ClearResembleAdapter).data.map { g -> g.imgs.map { File(it).name } }

    @Test fun similarPhotosGroupsAlikeAndDeletesSelected() {
        // a1 to a3 share a red fill and differ only in the pixel at (0,0), so they form one group
        // ordered newest first. The blue image matches none of them.
        val a1 = img("DCIM/Camera/a1.png", Color.RED, 64, 1_200_000_000_000)
        val a2 = img("DCIM/Camera/a2.png", Color.RED, 64, 1_100_000_000_000, Color.WHITE)
        img("DCIM/Camera/a3.png", Color.RED, 64, 1_050_000_000_000, Color.GREEN)
        img("Pictures/other.png", Color.BLUE, 64, 1_000_000_000_000)
        shadowOf(App.getContext()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = fromHome<ClearResembleActivity>(R.id.ib_4)
        waitUntil { groups(a).isNotEmpty() }
        assertEquals(listOf(listOf("a1.png", "a2.png", "a3.png")), groups(a))
        val rows = a.findViewById<RecyclerView>(R.id.recycler_img)
        val inner = { rows.cell(0).findViewById<RecyclerView>(R.id.rv_img) }
        inner().cell(0).findViewById<View>(R.id.iv_check).performClick()
        assertEquals("清理选中" + size(a1), deleteText(a, R.id.iv_delete))
        // Tapping an image opens a preview of the whole group at that image's index.
        inner().cell(1).findViewById<View>(R.id.iv_img).performClick()
        val preview = shadowOf(a).nextStartedActivity
        assertEquals(listOf("a1.png", "a2.png", "a3.png"), preview.getStringArrayListExtra("Paths")!!.map { File(it).name })
        assertEquals(1, preview.getIntExtra("Position", -1))
        val bar = a.findViewById<View>(R.id.iv_delete)
        // Confirms a one-image delete, then expects the single group to shrink to the names given.
        fun deletedTo(vararg left: String) {
            confirm("确定删除选中的1张图片？")
            waitUntil { groups(a) == listOf(left.toList()) }
            // The rebuilt list starts with nothing selected.
            assertEquals(View.GONE, bar.visibility)
            assertTrue((rows.adapter as ClearResembleAdapter).selectedImgs.isEmpty())
        }
        // Deletes through the row's own button; the second delete goes through the bottom bar, so
        // both paths are covered.
        rows.cell(0).findViewById<View>(R.id.iv_delete).performClick() // the row's delete
        deletedTo("a2.png", "a3.png")
        inner().cell(0).findViewById<View>(R.id.iv_check).performClick()
        bar.performClick() // the bottom bar's
        deletedTo("a3.png")
        assertFalse(File(a1).exists() || File(a2).exists())
    }

    @Test fun aSecondLoadDuringTheScanDoesNotScanAgain() {
        // Two red images that differ only in the corner pixel, named after the colour's int value,
        // make up one group.
        for (dot in listOf(Color.RED, Color.WHITE)) img("DCIM/s$dot.png", Color.RED, 64, 0, dot)
        sharedStorage(true)
        val answers = ArrayList<Int>()
        // Two loads are started back to back, and only the first is expected to call back.
        repeat(2) { SimilarityUtils.loadData { answers.add(it.size) } } // the screen opened twice in a row
        waitUntil { SimilarityUtils.getScanState().value == true }
        // Gives a second callback time to arrive before the assertion that exactly one came.
        Thread.sleep(500)
        waitUntil { true }
        // One callback, carrying one group.
        assertEquals(listOf(1), answers)
        assertEquals(1, SimilarityUtils.getResembles().size)
    }

    @Test fun noSimilarPhotos() {
        // A red image and a blue image, which are not grouped, so the empty-state text appears.
        img("DCIM/one.png", Color.RED)
        img("DCIM/two.png", Color.BLUE)
        shadowOf(App.getContext()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = fromHome<ClearResembleActivity>(R.id.ib_4)
        waitUntil { windowTexts(a).contains("暂无相似图片") }
        assertTrue(groups(a).isEmpty())
    }
}
