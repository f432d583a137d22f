/*
 * Robolectric tests for the compress flow: Home's picker, CompressPicActivity's per-image quality
 * and format choices and its crop, rotate and adjust editors, and CompressResultActivity's save
 * and cancel. setUp grants all-files access, so no settings round trip is needed. Source images
 * are noisy quality-100 JPEGs, so recompressing them shrinks them by a measurable amount. next()
 * takes the most recently started intent, checks its target class and builds that activity from
 * it, so each step must start exactly the screen that is expected.
 */
package com.velnevia.pic.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.doris.media.picker.model.MediaModel
import com.velnevia.pic.edit.activity.*
import com.velnevia.pic.edit.adapter.BaseCheckPositionAdapter
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.fragment.HomeFragment
import com.velnevia.pic.edit.util.FileSizeFormatter
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Random

/** Home ▸ 图片压缩 → picker → CompressPicActivity (crop/rotate/adjust) → CompressResultActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressPicTest {
    private val topRight = R.id.topbar_right_confirm

    @Before fun setUp() {
        startApiServer()
        // The user has granted all-files access.
        sharedStorage(true)
        // The permission grant and the sharedStorage call together make isExternalStorageManager
        // report true, as the next line checks.
        shadowOf(App.getContext()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        assertTrue(Environment.isExternalStorageManager())
    }

    /** A noisy JPEG at quality 100 under shared storage. */
    private fun image(name: String, w: Int = 160, h: Int = 120): File {
        // Seeding with the hash of the name gives the same pixels for a given name on every run.
        val rnd = Random(name.hashCode().toLong())
        // OR-ing with -0x1000000 sets alpha to 0xFF, so every pixel is opaque.
        val bmp = Bitmap.createBitmap(IntArray(w * h) { rnd.nextInt() or -0x1000000 }, w, h, Bitmap.Config.ARGB_8888)
        return File(Environment.getExternalStorageDirectory(), "DCIM/$name").apply {
            parentFile!!.mkdirs(); outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        }
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): Pair<Intent, T> {
        // nextStartedActivity removes the intent it returns, so each started screen can be taken
        // only once.
        val i = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return i to Robolectric.buildActivity(cls, i).setup().visible().get()
    }

    private fun clickItem(a: Activity, rv: Int, pos: Int) {
        waitUntil { a.findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(pos) != null }
        a.findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        waitUntil { true }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** CompressPicActivity as Home opens it with the picked [files]. */
    private fun compressScreen(vararg files: File): CompressPicActivity {
        // The "data" extra is a list of MediaModel built from path and name, in the form Home
        // hands over.
        val data = ArrayList(files.map { MediaModel(it.path, it.name) })
        val i = Intent(App.getContext(), CompressPicActivity::class.java).putExtra("data", data)
        return Robolectric.buildActivity(CompressPicActivity::class.java, i).setup().visible().get()
    }

    /** Home ▸ 图片压缩: the main screen and the picker it opens. */
    private fun homePicker(): Triple<MainActivity, Intent, SelectPicVideoActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // ib_1 is the compress entry in HomeFragment.
        main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView().findViewById<View>(R.id.ib_1).performClick()
        waitUntil { true }
        val (i, picker) = next(main, SelectPicVideoActivity::class.java)
        return Triple(main, i, picker)
    }

    @Test fun homePickCompressAndSave() {
        val a = image("a.jpg"); val b = image("b.jpg")
        val (main, pickIntent, picker) = homePicker()
        assertTrue(windowTexts(picker).contains("请选择需要压缩的图片"))
        saveScreen("picker", picker.window.decorView)
        // Checks the first two cells of the picker list, which are the two files just written.
        for (p in 0..1) {
            waitUntil { picker.findViewById<RecyclerView>(R.id.recycler_list_file).findViewHolderForAdapterPosition(p) != null }
            picker.findViewById<RecyclerView>(R.id.recycler_list_file).findViewHolderForAdapterPosition(p)!!
                .itemView.findViewById<View>(R.id.iv_check).performClick()
        }
        picker.findViewById<View>(topRight).performClick()
        // Passes the picker's result intent back to Home, which then opens the compress screen.
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitUntil { true }
        val (_, c) = next(main, CompressPicActivity::class.java)
        // Three items: the loops below use positions 1 and 2 for the two images.
        assertEquals(3, c.findViewById<RecyclerView>(R.id.rv_pics).adapter!!.itemCount)
        waitUntil { text(c, R.id.tv_after_size).isNotEmpty() }
        val estimate90 = text(c, R.id.tv_after_size)
        // Both images at 一般 (quality 10).
        for (p in 1..2) {
            clickItem(c, R.id.rv_pics, p)
            clickItem(c, R.id.rv_qlt, 2)
        }
        // The estimate changes once the new quality is applied.
        waitUntil { text(c, R.id.tv_after_size) != estimate90 }
        c.findViewById<View>(topRight).performClick()
        waitUntil { true }
        val (resIntent, r) = next(c, CompressResultActivity::class.java)
        waitUntil { text(r, R.id.tv_after_size).startsWith("压缩后") }
        val outs = App.getContext().getImgPath().let { File(it).listFiles()!! }
        assertEquals(2, outs.size)
        // Both outputs together must be smaller than half of the two sources combined.
        assertTrue(outs.sumOf { it.length() } < (a.length() + b.length()) / 2)
        // Width stays 160 px: compression keeps the dimensions.
        assertTrue(outs.all { BitmapFactory.decodeFile(it.path).width == 160 })
        r.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(r.isFinishing)
        val gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Save copies the outputs under the same names into the public Pictures folder.
        assertEquals(outs.map { it.name }.toSet(), gallery.list()!!.toSet())
        // Passing the result screen's code back closes the compress screen as well.
        shadowOf(c).receiveResult(resIntent, shadowOf(r).resultCode, null)
        assertTrue(c.isFinishing)
    }

    /** Opens [cls] from the 图片编辑 tab of a one-image compress screen, runs [edit], hands the result back. */
    private fun <T : Activity> edited(src: File, button: Int, cls: Class<T>, edit: (T) -> Unit): Bitmap {
        val c = compressScreen(src)
        // rd_edit switches to the editing tab, where button opens the tool.
        c.findViewById<View>(R.id.rd_edit).performClick()
        c.findViewById<View>(button).performClick()
        val (i, tool) = next(c, cls)
        // The tool is ready once its image has loaded.
        waitUntil { tool.findViewById<ImageView>(R.id.img_init).drawable != null }
        edit(tool)
        waitUntil { tool.isFinishing }
        val r = shadowOf(tool)
        assertEquals(Activity.RESULT_OK, r.resultCode)
        shadowOf(c).receiveResult(i, r.resultCode, r.resultIntent)
        waitUntil { true }
        val out = File(r.resultIntent.getStringExtra("img")!!)
        // The edited copy replaces the image for the next steps.
        assertEquals(out.path, (c.findViewById<RecyclerView>(R.id.rv_pics).adapter as BaseQuickAdapter<*, *>)
            .getItem(1).let { (it as CompressModel).desFilePath })
        // The before-compression size now describes the edited file.
        assertEquals(FileSizeFormatter.formatFileSize(out.length()), text(c, R.id.tv_bf_size))
        return BitmapFactory.decodeFile(out.path)
    }

    @Test fun cropTo1by1() {
        val out = edited(image("c.jpg"), R.id.ib_crop, CropActivity::class.java) {
            // rb_crop2 is the ratio that gives a square, as the test asserts.
            it.findViewById<View>(R.id.rb_crop2).performClick()
            it.findViewById<View>(R.id.confirm_crop).performClick()
        }
        assertEquals(out.width, out.height)
    }

    @Test fun rotate90() {
        val out = edited(image("r.jpg"), R.id.ib_rotate, RotateActivity::class.java) {
            saveScreen("rotate", it.window.decorView)
            it.findViewById<View>(R.id.rb_tab2).performClick()
            it.findViewById<View>(R.id.topbar_right_confirm).performClick()
        }
        // A 160×120 source becomes 120×160.
        assertEquals(120 to 160, out.width to out.height)
    }

    /** A white top-left quarter on black: where it ends up tells the turn and the flips apart. */
    private fun quarter(name: String) = File(Environment.getExternalStorageDirectory(), "DCIM/$name").apply {
        // The white rectangle covers x 0..80 and y 0..60 of 160×120, the top-left quarter.
        val bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        Canvas(bmp).drawRect(0f, 0f, 80f, 60f, Paint().apply { color = Color.WHITE })
        parentFile!!.mkdirs(); outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /**
     * Samples the centre of each quarter: x at 40 or 120 and y at 30 or 90 for 160×120. It returns
     * the one quarter whose red value is above 128; single() throws if none or more than one is
     * white.
     */
    private fun whiteQuarter(b: Bitmap) = listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1)
        .single { (x, y) -> Color.red(b.getPixel(b.width * (2 * x + 1) / 4, b.height * (2 * y + 1) / 4)) > 128 }

    @Test fun rotateKeepsTheFlip() {
        val click = { a: Activity, id: Int -> a.findViewById<View>(id).performClick() }
        val turned = edited(quarter("q1.jpg"), R.id.ib_rotate, RotateActivity::class.java) {
            for (id in listOf(R.id.rb_tab3, R.id.rb_tab2, R.id.topbar_right_confirm)) click(it, id) // flip, turn left
        }
        // Flip followed by the turn leaves the white quarter at bottom-right.
        assertEquals(1 to 1, whiteQuarter(turned))
        val redone = edited(quarter("q2.jpg"), R.id.ib_rotate, RotateActivity::class.java) {
            // Undo then redo restores the flip, so the result is the flip alone, which puts white
            // at top-right.
            for (id in listOf(R.id.rb_tab3, R.id.ib_undo, R.id.ib_redo, R.id.topbar_right_confirm)) click(it, id)
        }
        assertEquals(1 to 0, whiteQuarter(redone))
    }

    /**
     * Mean of r+g+b over all pixels, a value from 0 to 765.
     */
    private fun mean(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .map { Color.red(it) + Color.green(it) + Color.blue(it) }.average()

    /**
     * Each DPAD_RIGHT press moves the seek bar one step. The tests expect tv_data to rise by 10
     * per press.
     */
    private fun seekRight(a: Activity, times: Int) = repeat(times) {
        a.findViewById<SeekBar>(R.id.two_line_seek_bar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    }

    @Test fun adjustBrightness() {
        val src = image("d.jpg")
        val out = edited(src, R.id.ib_adjust, AdjustActivity::class.java) {
            seekRight(it, 3)
            assertEquals("30", text(it, R.id.tv_data))
            it.findViewById<View>(topRight).performClick()
        }
        // An adjustment of 30 must raise the mean brightness by more than 80.
        assertTrue(mean(out) > mean(BitmapFactory.decodeFile(src.path)) + 80)
    }

    @Test fun undoPastTheFirstStepThenRedo() {
        val src = image("u.jpg")
        val out = edited(src, R.id.ib_adjust, AdjustActivity::class.java) {
            seekRight(it, 1)
            val undo = it.findViewById<View>(R.id.ib_undo)
            // Undoing more times than there are steps must stop at the start value without
            // failing.
            repeat(3) { undo.performClick() }
            assertEquals("0", text(it, R.id.tv_data))
            // Once nothing is left to undo, the undo button is not selected.
            assertFalse(undo.isSelected)
            it.findViewById<View>(R.id.ib_redo).performClick()
            assertEquals("10", text(it, R.id.tv_data))
            it.findViewById<View>(topRight).performClick()
        }
        // The redone step of 10 must still brighten the saved output.
        assertTrue(mean(out) > mean(BitmapFactory.decodeFile(src.path)) + 20)
    }

    @Test fun noImagePickedIsRefused() {
        val picker = homePicker().third
        // Confirming with nothing checked shows a toast and keeps the picker open.
        picker.findViewById<View>(topRight).performClick()
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
    }

    @Test fun backWhileCompressingShowsNoResult() {
        val c = compressScreen(image("k.jpg"))
        c.findViewById<View>(topRight).performClick()
        waitUntil { shadowOf(c).peekNextStartedActivity() != null }
        // The controller is kept so the result screen can be taken through back and destroy.
        val ctl = Robolectric.buildActivity(CompressResultActivity::class.java, shadowOf(c).nextStartedActivity).setup()
        // The image is written; its result has not reached the screen yet when the user goes back.
        val end = System.currentTimeMillis() + 10_000
        // Polls until the first output file exists, for at most 10 s.
        while (File(App.getContext().getImgPath()).list().isNullOrEmpty()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20) }
        ctl.get().onBackPressed()
        ctl.destroy()
        Thread.sleep(300)
        waitUntil { true }
        // A result that arrives after the screen is destroyed must not fill in the
        // after-compression text.
        assertFalse(text(ctl.get(), R.id.tv_after_size).startsWith("压缩后"))
    }

    @Test fun formatChangeIsKeptPerImage() {
        val c = compressScreen(image("f1.jpg"), image("f2.jpg"))
        waitUntil { text(c, R.id.tv_after_size).isNotEmpty() }
        val jpg = text(c, R.id.tv_after_size)
        val formats = c.findViewById<RecyclerView>(R.id.rv_format_type).adapter as BaseCheckPositionAdapter<*, *>
        // Choosing a format while image 1 is selected applies only to image 1, here png.
        clickItem(c, R.id.rv_format_type, 1)  // png for image 1
        clickItem(c, R.id.rv_pics, 2)
        // Switching to image 2 shows its own format, which is still the default at 0.
        assertEquals(0, formats.checkedPosition)
        clickItem(c, R.id.rv_format_type, 3)  // the 4th format for image 2: estimated, and written, as JPEG
        clickItem(c, R.id.rv_pics, 1)
        // Back on image 1, its png choice is still checked.
        assertEquals(1, formats.checkedPosition)
        waitUntil { text(c, R.id.tv_after_size).let { it != jpg && it.isNotEmpty() } }
        c.findViewById<View>(topRight).performClick()
        waitUntil { true }
        val (_, r) = next(c, CompressResultActivity::class.java)
        waitUntil { text(r, R.id.tv_after_size).startsWith("压缩后") }
        val outs = File(App.getContext().getImgPath()).listFiles()!!.map { it.extension to (it.readBytes()[0].toInt() and 0xff) }
        // PNG files start with byte 0x89 and JPEG files with 0xFF, so each extension must match
        // the file's contents.
        assertEquals(setOf("png" to 0x89, "jpg" to 0xFF), outs.toSet())  // each extension names its bytes
        r.findViewById<View>(R.id.btn_cancel).performClick()
        // Cancel removes the outputs written to the app's image folder.
        waitUntil { File(App.getContext().getImgPath()).list()!!.isEmpty() }
    }
}
