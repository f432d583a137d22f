/*
 * Robolectric tests of the picture and video format tools. `image` encodes a 40×30 red bitmap in a
 * given format into DCIM. `Flow.pick` then walks Home and the file picker to the tool's intent,
 * and `Flow.row` taps list rows to choose a target format. `Flow.result` opens the result screen,
 * and the test checks the files written to the app's image or video folder and the size labels.
 * `Flow.keep` finally saves those files to the gallery.
 */
package com.velnevia.pic.edit

import android.graphics.*
import android.graphics.Bitmap.CompressFormat.*
import android.os.Environment
import android.view.View
import com.velnevia.pic.edit.Flow.t
import com.velnevia.pic.edit.Flow.v
import com.velnevia.pic.edit.activity.TransformPicActivity
import com.velnevia.pic.edit.activity.TransformVideoActivity
import com.velnevia.pic.edit.util.FileSizeFormatter.formatFileSize
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** Home ▸ 图片转换 / 视频转换 → picker → TransformPic/TransformVideoActivity → CompressResultActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformTest {
    @Before fun server() = startApiServer()

    /**
     * The encoded bytes are written as a real file, so the picker can list it by path.
     */
    private fun image(name: String, format: Bitmap.CompressFormat) = Flow.file(name, ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(format, 90, it)
    }.toByteArray())

    @Test fun convertImagesKeepingOneAlreadyInTheFormat() {
        val png = image("a.png", PNG)
        val toWebp = image("b.jpg", JPEG)
        val jpg = image("c.jpg", JPEG)
        val t = Robolectric.buildActivity(TransformPicActivity::class.java, Flow.pick(R.id.ib_7, png.path, toWebp.path, jpg.path)).setup().get()
        Flow.row(t, R.id.rv_pics, 2).performClick()
        Flow.row(t, R.id.rv_format_type, 4).performClick() // webp for b.jpg; a.png and c.jpg keep jpg
        val (req, r) = Flow.result(t, R.id.topbar_right_button)
        // The after-size label changes only once conversion has finished, so it serves as the
        // completion signal.
        waitUntil { r.t(R.id.tv_after_size).startsWith("转换后:") }
        // Sorting by extension puts the JPEG at index 0 and the WebP at index 1.
        val files = File(App.getContext().getImgPath()).listFiles()!!.sortedBy { it.extension }
        assertEquals(listOf("jpg", "webp"), files.map { it.extension }) // c.jpg is kept as it is
        // A JPEG file starts with FF D8. Masking with 0xFF undoes Kotlin's signed Byte, which
        // would read FF as -1.
        assertEquals(listOf(0xFF, 0xD8), files[0].readBytes().take(2).map { it.toInt() and 0xFF })
        // Converting keeps the source width of 40 pixels.
        assertEquals(40, BitmapFactory.decodeFile(files[0].path).width)
        // A WebP file is a RIFF container with "WEBP" at bytes 8 to 11.
        assertEquals("WEBP", String(files[1].readBytes(), 8, 4))
        // The before-size label counts all three sources.
        assertEquals("转换前:" + formatFileSize(png.length() + jpg.length() + toWebp.length()), r.t(R.id.tv_bf_size))
        // The kept c.jpg is not rewritten, so its source length is added to the written files for
        // the after-size label.
        assertEquals("转换后:" + formatFileSize(files.sumOf { it.length() } + jpg.length()), r.t(R.id.tv_after_size))
        Flow.keep(t, req, r, Environment.DIRECTORY_PICTURES, files)
    }

    @Test fun cancelDeletesOnlyWhatWasWritten() {
        val png = image("a.png", PNG)
        val jpg = image("b.jpg", JPEG)
        val t = Robolectric.buildActivity(TransformPicActivity::class.java, Flow.pick(R.id.ib_7, png.path, jpg.path)).setup().get()
        Flow.row(t, R.id.rv_format_type, 4).performClick() // webp for a.png; b.jpg, the last, is kept as it is
        val (_, r) = Flow.result(t, R.id.topbar_right_button)
        waitUntil { r.t(R.id.tv_after_size).startsWith("转换后:") }
        r.v<View>(R.id.btn_cancel).performClick()
        // Cancel removes only outputs: the image folder empties while the sources stay.
        waitUntil { File(App.getContext().getImgPath()).list()!!.isEmpty() }
        Thread.sleep(300) // the delete thread goes on in list order
        assertTrue(png.isFile && jpg.isFile)
    }

    @Test fun noImagePickedStaysInThePicker() {
        image("a.png", PNG)
        // No path is tapped, so the picker does not finish and `pick` returns null.
        assertNull(Flow.pick(R.id.ib_7))
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast())
    }

    @Test fun convertAVideo() {
        // The bytes are not a real video. Conversion here copies them unchanged, as the byte
        // comparison below checks.
        val src = Flow.file("v.mp4", ByteArray(200_000) { it.toByte() })
        val t = Robolectric.buildActivity(TransformVideoActivity::class.java, Flow.pick(R.id.ib_8, src.path)).setup().get()
        Flow.row(t, R.id.rv_format_type, 4).performClick() // flv
        val (req, r) = Flow.result(t, R.id.topbar_right_button)
        // The result screen's title names the tool that sent it.
        assertEquals("格式转换", r.t(R.id.tv_1))
        waitUntil { r.t(R.id.tv_after_size).startsWith("转换后:") }
        // `single()` also checks that exactly one output was written.
        val out = File(App.getContext().getVideoPath()).listFiles()!!.single()
        assertEquals("flv", out.extension)
        assertArrayEquals(src.readBytes(), out.readBytes())
        Flow.keep(t, req, r, Environment.DIRECTORY_MOVIES, listOf(out))
    }
}
