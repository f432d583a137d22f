/*
 * Tests the private album behind the 隐私 tab's password box. passwordTab opens the main screen on
 * that tab; typing a password twice stores it and opens AlbumTypeActivity. Its grid has a create
 * tile at position 0 and albums after it, backed by LitePal FolderModel rows. Opening an album
 * starts AlbumListActivity, which copies picked photos into that album's folder under getAlbumPath
 * with an added .m suffix. back() passes the list's result to the album grid by hand, because
 * built activities do not receive each other's results.
 */
package com.velnevia.pic.edit

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.velnevia.pic.edit.activity.*
import com.velnevia.pic.edit.adapter.AlbumTypeAdapter
import com.velnevia.pic.edit.entity.FolderModel
import com.velnevia.pic.edit.util.DateUtil
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast
import java.io.File
import java.util.concurrent.TimeUnit

/** The 隐私 tab's password opens the private album; albums hold hidden copies of photos. */
@RunWith(RobolectricTestRunner::class)
class PrivateAlbumTest {
    private val app get() = App.getContext()

    @Before fun setUp() {
        startApiServer()
        // All-files access (Environment.isExternalStorageManager() needs a storage volume).
        sharedStorage(true)
        // Both storage permissions are granted for every test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    /** Main screen on the 隐私 tab, and its password box. */
    private fun passwordTab(): Pair<MainActivity, EditText> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Three fragments means all tabs exist, so fragments[1] is the 隐私 tab's.
        waitUntil { main.supportFragmentManager.fragments.size == 3 }
        main.findViewById<QMUITabSegment>(R.id.tabs).selectTab(1)
        ShadowLooper.idleMainLooper()
        return main to main.supportFragmentManager.fragments[1].requireView().findViewById(R.id.et_psd)
    }

    /**
     * Returns the intent as well, so back() can replay a result for that request.
     */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): Pair<T, Intent> {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().visible().get() to i
    }

    private fun grid(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_album)
    /**
     * Position 0 is the create tile; later positions are albums.
     */
    private fun tile(a: Activity, pos: Int) = grid(a).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    private fun albums(a: Activity) = (grid(a).adapter as AlbumTypeAdapter).data
    private fun photos(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler_album).adapter!!.itemCount

    /**
     * Depth-first search of a view tree that returns the first view matching hit, or null.
     */
    private fun find(v: View, hit: (View) -> Boolean): View? = if (hit(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), hit) } }

    /**
     * The create tile opens an AlertDialog; the name goes into its first EditText and is confirmed
     * with the positive button.
     */
    private fun createAlbum(a: Activity, name: String) {
        tile(a, 0)
        waitUntil { latestDialog() is AlertDialog }
        val d = latestDialog() as AlertDialog
        (find(d.window!!.decorView) { it is EditText } as EditText).setText(name)
        d.getButton(BUTTON_POSITIVE).performClick()
    }

    private fun confirm() { // QMUI dialog's 确定
        // The button is found by its text, because the QMUI dialog is searched as a plain view
        // tree.
        find(latestDialog()!!.window!!.decorView) { it is TextView && it.text == "确定" }!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun back(list: Activity, types: Activity, listIntent: Intent) {
        // Back finishes the list with its result, which is then handed to the album grid.
        list.onBackPressed()
        shadowOf(types).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).resultIntent)
    }

    @Test fun setPasswordCreateAlbumAddPhoto() {
        val (main, psd) = passwordTab()
        // With no password stored, a notice dialog shows first and is dismissed with its "知道了"
        // button.
        waitUntil { latestDialog() != null }
        (latestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).apply { assertEquals("知道了", text) }.performClick()
        psd.setText("1234")
        // The first entry only asks for the password again.
        assertTrue(windowTexts(main).contains("请再次输入您设置的密码"))
        psd.setText("1234")
        // A matching second entry stores the password and opens the album grid.
        assertEquals("1234", DateUtil.getPassword(app))
        val (types, _) = follow(main, AlbumTypeActivity::class.java)
        // A new store shows two tiles: create and "默认相册".
        waitUntil { albums(types).size == 2 }
        assertEquals("默认相册", albums(types)[1].name)

        createAlbum(types, "旅行")
        waitUntil { albums(types).size == 3 }
        // The new album sits at position 2, after the default one.
        tile(types, 2)
        val (list, listIntent) = follow(types, AlbumListActivity::class.java)
        // The ad stand-in closes at once, the page opens the picker, the user picks a photo.
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        val photo = File(Environment.getExternalStorageDirectory(), "p1.jpg")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The picked photo comes back as a file Uri in the result data.
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(latestDialog() is QMUITipDialog) // copying off the main thread, 正在添加 shows
        waitUntil { photos(list) == 1 && latestDialog() == null }
        // The copy keeps the file name, adds .m, and sits in a folder named after the album.
        val hidden = File(app.getAlbumPath(), "旅行/p1.jpg.m")
        assertArrayEquals(photo.readBytes(), hidden.readBytes())

        back(list, types, listIntent)
        // The "img" extra of the list's result holds the hidden copy's path.
        assertEquals(hidden.path, shadowOf(list).resultIntent.getStringExtra("img"))
        waitUntil { albums(types).getOrNull(2)?.imgCount == 1 }
        // Exactly one FolderModel row exists for the new album.
        assertEquals(1, LitePal.where("name=?", "旅行").find(FolderModel::class.java).size)
    }

    @Test fun mismatchThenWrongAndRightStoredPassword() {
        val (_, psd) = passwordTab()
        psd.setText("1234")
        // A different second entry is rejected, and nothing is stored.
        psd.setText("5678")
        assertEquals("密码不一致，请重新输入~", toast())
        assertEquals("", DateUtil.getPassword(app))

        // Stores a password directly, so the tab now checks each entry against it.
        DateUtil.savePassword(app, "4321")
        val (main, box) = passwordTab()
        box.setText("0000")
        assertEquals("密码错误", toast())
        // A wrong password starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)
        // After 800 ms the box is cleared for another try.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        assertEquals("", box.text.toString())
        box.setText("4321")
        follow(main, AlbumTypeActivity::class.java)
    }

    @Test fun duplicateNameAndDeletePhotoAndAlbum() {
        // Two rows saved before the grid opens give three tiles: create, 旅行, 工作.
        FolderModel().apply { name = "旅行" }.save()
        FolderModel().apply { name = "工作" }.save()
        // A one-byte hidden file in 工作's folder, the album at position 2.
        val photo = File(app.getAlbumPath(), "工作/a.jpg.m").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        val types = Robolectric.buildActivity(AlbumTypeActivity::class.java).setup().visible().get()
        waitUntil { albums(types).size == 3 }
        createAlbum(types, "旅行")
        // A duplicate name is refused with a toast, and no tile is added.
        waitUntil { toast() == "相册已存在！" }
        assertEquals(3, albums(types).size)

        tile(types, 2)
        val (list, listIntent) = follow(types, AlbumListActivity::class.java)
        waitUntil { photos(list) == 1 }
        // These three taps select every photo in the album and ask to delete them.
        for (id in listOf(R.id.topbar_right_share, R.id.qtv_all_check, R.id.qib_delete)) list.findViewById<View>(id).performClick()
        confirm()
        waitUntil { toast() == "删除成功" }
        assertFalse(photo.exists())
        // After the delete the bottom bar is hidden.
        assertEquals(View.GONE, list.findViewById<View>(R.id.ll_bottom).visibility)
        back(list, types, listIntent)
        // The returned result brings 工作's count down to 0.
        waitUntil { albums(types)[2].imgCount == 0 }

        // Back leaves edit mode first; a checked album is deleted after confirmation.
        val edit = types.findViewById<View>(R.id.topbar_right_confirm)
        edit.performClick()
        types.onBackPressed()
        assertEquals(View.GONE, types.findViewById<View>(R.id.ll_bottom).visibility)
        assertFalse(types.isFinishing)
        edit.performClick()
        // In edit mode, tapping the tile checks the album instead of opening it.
        tile(types, 2)
        types.findViewById<View>(R.id.qib_delete).performClick()
        confirm()
        waitUntil { albums(types).size == 2 }
        // Only 旅行 is left in the database.
        assertEquals(listOf("旅行"), LitePal.findAll(FolderModel::class.java).map { it.name })
    }
}
