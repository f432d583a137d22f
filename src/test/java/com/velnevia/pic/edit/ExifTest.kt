/*
 * Drives the EXIF screen end to end under Robolectric. setUp writes two DCIM images and tags the
 * newer one with model, make, flash and focal length. open() then goes from the main screen's EXIF
 * button through the picker to PicExifActivity. The row, edit and save extensions work on that
 * screen's list, where row 0 holds the file name and row 1 the model. Each test checks toasts,
 * whether the screen finishes, and which file and tags are left on disk.
 */
package com.velnevia.pic.edit

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.velnevia.pic.edit.activity.MainActivity
import com.velnevia.pic.edit.activity.PicExifActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** View and edit a photo's EXIF (Home ▸ EXIF ▸ picker ▸ PicExifActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1400dp")
class ExifTest {
    private lateinit var photo: File
    /**
     * Written 100 seconds older than photo, so the picker lists it second; its name gives the
     * collision case in the refusal test.
     */
    private lateinit var other: File

    @Before fun setUp() {
        startApiServer()
        sharedStorage(true)
        other = writeImage("other.jpg", 100)
        photo = writeImage("p.jpg")
        // ExifInterface writes the tags into the JPEG only when saveAttributes runs.
        ExifInterface(photo.path).apply {
            setAttribute(ExifInterface.TAG_MODEL, "Pixel 7"); setAttribute(ExifInterface.TAG_MAKE, "Google")
            setAttribute(ExifInterface.TAG_FLASH, "1"); setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "50/1")
            saveAttributes()
        }
    }

    /** Home's EXIF button, the picker (newest photo first), then the screen the app opens with the pick. */
    private fun open(): PicExifActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        waitUntil { main.findViewById<View>(R.id.ib_exif)?.isShown == true }
        main.findViewById<View>(R.id.ib_exif).performClick()
        // The picker is started for a result, so its result intent is replayed into main with
        // receiveResult on the same request.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult() != null }
        val toPicker = shadowOf(main).nextStartedActivityForResult.intent
        // openPicker waits for exactly 2 items; index 0 is photo because its age is 0 and it sorts
        // first.
        val picker = openPicker(toPicker, 2)
        picker.item(0).findViewById<View>(R.id.iv_check).performClick()
        picker.confirm()
        shadowOf(main).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val exif = Robolectric.buildActivity(PicExifActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        // Waiting for adapter position 10 to be bound makes sure the rows checked by windowTexts
        // have been laid out.
        waitUntil { exif.row(10) != null }
        return exif
    }

    /**
     * Returns null while the position is not bound, so callers either wait on it or assert with
     * !!.
     */
    private fun PicExifActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(i)?.itemView

    private fun PicExifActivity.edit(i: Int, text: String) {
        // The trigger is clicked only when the value field is not shown, and the next line then
        // waits for it to appear.
        if (!row(i)!!.findViewById<View>(R.id.et_value).isShown) row(i)!!.findViewById<View>(R.id.qmibtnTrigger).performClick()
        waitUntil { row(i)?.findViewById<View>(R.id.et_value)?.isShown == true }
        row(i)!!.findViewById<EditText>(R.id.et_value).setText(text)
    }

    private fun PicExifActivity.save() {
        findViewById<View>(R.id.topbar_right_confirm).performClick()
        // Only a non-null latest toast is awaited, so any test that saves twice must reset
        // ShadowToast in between.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test fun showsEditsAndSavesExifAndName() {
        val a = open()
        saveScreen("exif", a.window.decorView)
        val shown = windowTexts(a)
        // "40x30" is writeImage's default size; the other entries are the tag labels and the
        // values written in setUp.
        assertTrue(shown.toString(), shown.containsAll(listOf("p.jpg", "40x30", "JPG", "镜头型号", "Pixel 7", "Google", "焦距", "50/1", "未知")))
        a.edit(1, "Nikon Z")
        a.edit(0, "q")
        a.save()
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // Renaming row 0 to "q" keeps the .jpg extension and the folder, and the old file must be
        // gone.
        val q = File(photo.parent, "q.jpg")
        assertFalse(photo.exists())
        val exif = ExifInterface(q.path)
        assertEquals("Nikon Z", exif.getAttribute(ExifInterface.TAG_MODEL))
        // Make was not edited, so it must survive the rename and save.
        assertEquals("Google", exif.getAttribute(ExifInterface.TAG_MAKE))
    }

    @Test fun emptyTakenOrUnwritableNameIsRefused() {
        val a = open()
        // A refused save keeps the screen open, so the same activity takes the next attempt.
        a.edit(0, "")
        a.save()
        assertEquals("请输入图像名称~", ShadowToast.getTextOfLatestToast())
        a.edit(0, "other")
        ShadowToast.reset()
        a.save()
        assertEquals("已存在相同的图片名称", ShadowToast.getTextOfLatestToast())
        // The slash makes a name in a folder that does not exist, so the rename itself fails.
        a.edit(0, "x/q") // no folder x: the rename fails
        ShadowToast.reset()
        a.save()
        assertEquals("修改失败，请稍后再试", ShadowToast.getTextOfLatestToast())
        // After all three refusals the file keeps its name and its original model tag.
        assertFalse(a.isFinishing)
        assertTrue(photo.exists())
        assertEquals("Pixel 7", ExifInterface(photo.path).getAttribute(ExifInterface.TAG_MODEL))
    }
}
