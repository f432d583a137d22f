/*
 * Lets the user tune one picture's brightness, contrast, exposure, hue, saturation and sharpening,
 * then saves the result and returns its path. The input path arrives in the "img" extra. Glide
 * loads it into a preview sized to fit the frame, and a radio group picks which adjustment the
 * single seek bar drives. Each seek callback maps the bar value into the chosen filter's range,
 * hands it to the MagicImageView and pushes a StackBean onto editHistory for undo and redo. Saving
 * waits for the ad close callback, reads the bitmap on a worker thread and finishes with RESULT_OK
 * and the saved path.
 */
package com.velnevia.pic.edit.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.entity.StackBean
import com.velnevia.pic.edit.util.BitmapSaver
import com.velnevia.pic.edit.util.UndoStack
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.zero.magicshow.core.filter.utils.MagicFilterType
import com.zero.magicshow.core.widget.MagicImageView
import com.zero.magicshow.core.widget.TwoLineSeekBar
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Extends AdActivity so the save button can show an ad first; the actual save runs from
 * adCloseCallBack.
 */
class AdjustActivity : AdActivity(), View.OnClickListener {

    /**
     * Last seek-bar value for each adjustment, kept in bar units rather than filter units, so
     * switching tabs can put the bar back where the user left it.
     */
    private var brightnessValue = 0f
    /**
     * Starts at -50 to match the contrast bar setup. mapSeekToFilterValue turns that into 1.0:
     * (-50 + 100) / 2 = 25, and 0 + 4 * 25 / 100 = 1.
     */
    private var contrastValue = -50f
    private var exposureValue = 0f
    private var hueValue = 0f
    private var saturationValue = 0f
    private var sharpenValue = 0f
    /**
     * Assigned in init from the "img" extra. init finishes before assigning it when the extra is
     * missing or empty, and loadPicture is only posted after the assignment.
     */
    private lateinit var mPicture: String
    /**
     * Passed with every mapped value to the image view. The checked-change listener and
     * applyStackBean keep it in step with the checked radio button.
     */
    private var currentFilter = MagicFilterType.BRIGHTNESS
    /**
     * Holds one entry per seek callback, each storing the radio button id and the integer bar
     * value.
     */
    private val editHistory = UndoStack<StackBean>()

    /**
     * Fits the frame to the bitmap's aspect ratio within the frame's current size. For example, a
     * 2000x1000 bitmap (ratio 2) in a 1000x1500 frame (ratio about 0.67) is the wider of the two,
     * so it gets width 1000 and height 500. It needs the frame's measured size, which is why
     * loadPicture is posted after layout. A null bitmap leaves everything unchanged.
     */
    private fun setPreviewBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        val layoutParams = findViewById<FrameLayout>(R.id.fl_picture).layoutParams
        val ratio = bitmap.width.toFloat() / bitmap.height
        if (ratio > findViewById<FrameLayout>(R.id.fl_picture).width.toFloat() / findViewById<FrameLayout>(
                R.id.fl_picture
            ).height
        ) {
            layoutParams.width = findViewById<FrameLayout>(R.id.fl_picture).width
            layoutParams.height = (findViewById<FrameLayout>(R.id.fl_picture).width / ratio).toInt()
        } else {
            layoutParams.width = (findViewById<FrameLayout>(R.id.fl_picture).height * ratio).toInt()
            layoutParams.height = findViewById<FrameLayout>(R.id.fl_picture).height
        }
        findViewById<FrameLayout>(R.id.fl_picture).layoutParams = layoutParams

        // Both views get the same bitmap: img_init keeps the unfiltered original for the
        // hold-to-compare button, while magic_image receives the filter.
        findViewById<MagicImageView>(R.id.magic_image).setImageBitmap(bitmap)
        findViewById<ImageView>(R.id.img_init).setImageBitmap(bitmap)
        findViewById<MagicImageView>(R.id.magic_image).g()
        findViewById<MagicImageView>(R.id.magic_image).setFilter(MagicFilterType.IMAGE_ADJUST)
    }

    /**
     * Restores the UI to a history entry. A null entry resets to brightness at 0. Otherwise,
     * checking the saved radio id re-selects that adjustment; then the bar, the number label and
     * the filter all take the saved value.
     */
    private fun applyStackBean(bean: StackBean?) {
        if (bean == null) {
            findViewById<RadioGroup>(R.id.rg_adjust).check(R.id.rb_brightness)
            currentFilter = MagicFilterType.BRIGHTNESS
            findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
            findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
            brightnessValue = 0f
            findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(brightnessValue)
            findViewById<TextView>(R.id.tv_data).text = "0"
            // This runs after the check above, so it maps through the brightness branch to 0 and
            // stores 0 in brightnessValue.
            findViewById<MagicImageView>(R.id.magic_image).h(mapSeekToFilterValue(0f), currentFilter)
            return
        }
        val type = bean.getType()
        // RadioGroup.check fires the checked-change listener only when the id changes. The when
        // below repeats the bar setup so it also happens when the id is unchanged.
        findViewById<RadioGroup>(R.id.rg_adjust).check(type)
        when (type) {
            R.id.rb_brightness -> {
                currentFilter = MagicFilterType.BRIGHTNESS
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(brightnessValue)
            }
            R.id.rb_contrast -> {
                currentFilter = MagicFilterType.CONTRAST
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, -50, 1f)
            }
            R.id.rb_exposure -> {
                currentFilter = MagicFilterType.EXPOSURE
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(exposureValue)
            }
            R.id.rb_hue -> {
                currentFilter = MagicFilterType.HUE
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(0, 360, 0, 1f)
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(hueValue)
            }
            R.id.rb_saturation -> {
                currentFilter = MagicFilterType.SATURATION
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(saturationValue)
            }
            R.id.rb_sharpen -> {
                currentFilter = MagicFilterType.SHARPEN
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(sharpenValue)
            }
        }
        // The saved value overrides whatever the branch above set. mapSeekToFilterValue then
        // writes it back into the matching per-adjustment field.
        findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(bean.getValue().toFloat())
        findViewById<TextView>(R.id.tv_data).text = bean.getValue().toString()
        findViewById<MagicImageView>(R.id.magic_image).h(mapSeekToFilterValue(bean.getValue().toFloat()), currentFilter)
    }

    /**
     * Shows the loading state and calls i on the image view. On a worker thread it then waits 500
     * ms, reads the view's bitmap and writes it under the app's save path. The result Intent
     * carries the saved path under "img", the same key this screen reads its input from, and the
     * activity finishes on the UI thread.
     */
    private fun savePicture() {
        showLoading()
        findViewById<MagicImageView>(R.id.magic_image).i()
        thread {
            Thread.sleep(500)
            val bitmap = findViewById<MagicImageView>(R.id.magic_image).getBitmap()
            val path = BitmapSaver.saveBitmap(this@AdjustActivity, bitmap, App.getContext().getSavePath())
            runOnUiThread {
                hideLoading()
                val intent = Intent()
                intent.putExtra("img", path)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    // Remembers the seek value of the checked adjustment and maps it into that filter's range.
    private fun mapSeekToFilterValue(seekValue: Float): Float {
        // The branch is chosen from the checked radio button, not from currentFilter. Most bars
        // give (seek + 100) / 2 as a 0..100 percent for scaleToRange. For brightness, 100 gives
        // 100 and so 0.5, while 1 gives 50.5, which rounds to 51, giving 0.01. Neighbouring seek
        // values can therefore round to the same percent.
        return when (findViewById<RadioGroup>(R.id.rg_adjust).checkedRadioButtonId) {
            R.id.rb_brightness -> {
                brightnessValue = seekValue
                scaleToRange(((seekValue + 100) / 2).roundToInt(), -0.5f, 0.5f)
            }
            R.id.rb_contrast -> {
                contrastValue = seekValue
                scaleToRange(((seekValue + 100) / 2).roundToInt(), 0f, 4f)
            }
            R.id.rb_exposure -> {
                exposureValue = seekValue
                scaleToRange(((seekValue + 100) / 2).roundToInt(), -2f, 2f)
            }
            R.id.rb_hue -> {
                hueValue = seekValue
                // The hue bar is divided down to a percent and scaled back up to degrees: 180
                // becomes 50 and then 180 again, so results move in steps of 3.6.
                scaleToRange((100 * seekValue / 360).roundToInt(), 0f, 360f)
            }
            R.id.rb_saturation -> {
                saturationValue = seekValue
                scaleToRange(((seekValue + 100) / 2).roundToInt(), 0f, 2f)
            }
            R.id.rb_sharpen -> {
                sharpenValue = seekValue
                scaleToRange(((seekValue + 100) / 2).roundToInt(), -4f, 4f)
            }
            else -> 0f
        }
    }

    /**
     * Loads the path asynchronously with Glide. On success it clears the loading state and fits
     * the preview. A failed load shows a toast and closes the screen without setting a result.
     */
    private fun loadPicture() {
        showLoading("正在加载图片")
        Glide.with(this).asBitmap().load(mPicture).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                hideLoading()
                setPreviewBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {

            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                hideLoading()
                val toast: Toast = Toast.makeText(this@AdjustActivity, "图片错误", Toast.LENGTH_SHORT)
                toast.show()
                finish()
            }
        })
    }

    /**
     * Saving starts only once the ad closes. Posting onto the top bar defers it to a later UI
     * message instead of running it inside the ad's callback.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            savePicture()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_adjust
    }

    /**
     * Builds the top bar and validates the input path. Loading is deferred until the picture frame
     * has been laid out, because setPreviewBitmap needs the frame's measured size.
     */
    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("调整")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            doOnBackPressed()
        }
        // The save button calls showAd rather than saving directly; savePicture runs later from
        // adCloseCallBack.
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(R.mipmap.ic_adjust_save, R.id.topbar_right_confirm)
            .apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setOnClickListener {
                    showAd()
                }
            }

        val intentPicture = intent.getStringExtra("img")
        if (intentPicture == null || intentPicture.isEmpty()) {
            finish()
            return
        }
        mPicture = intentPicture
        // setZOrderOnTop is called with false before any picture is loaded.
        findViewById<MagicImageView>(R.id.magic_image).setZOrderOnTop(false)

        findViewById<FrameLayout>(R.id.fl_picture).post {
            loadPicture()
        }

        setupSeekBar()

        // Holding the preview button shows the original picture.
        findViewById<QMUIAlphaImageButton>(R.id.ib_preview).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                // Only UP or CANCEL restore the edited view; DOWN and MOVE show the original.
                // Returning true consumes the gesture, so the button receives every event until
                // release.
                findViewById<ImageView>(R.id.img_init).visibility = View.INVISIBLE
                findViewById<MagicImageView>(R.id.magic_image).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.img_init).visibility = View.VISIBLE
                findViewById<MagicImageView>(R.id.magic_image).visibility = View.GONE
            }
            true
        }

        // Both buttons share onClick, which tells them apart by comparing the clicked view with
        // each button.
        findViewById<QMUIAlphaImageButton>(R.id.ib_redo).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_undo).setOnClickListener(this)
    }

    /**
     * Undo and redo each apply the entry they return and then refresh isSelected. The pressed
     * button reflects whether more steps remain, and the opposite button is marked selected.
     */
    override fun onClick(view: View) {
        if (view == findViewById<QMUIAlphaImageButton>(R.id.ib_undo)) {
            if (editHistory.canUndo()) {
                applyStackBean(editHistory.undo())
                findViewById<QMUIAlphaImageButton>(R.id.ib_undo).isSelected = editHistory.canUndo()
                findViewById<QMUIAlphaImageButton>(R.id.ib_redo).isSelected = true
            }
        } else if (view == findViewById<QMUIAlphaImageButton>(R.id.ib_redo)) {
            if (editHistory.canRedo()) {
                applyStackBean(editHistory.redo())
                findViewById<QMUIAlphaImageButton>(R.id.ib_redo).isSelected = editHistory.canRedo()
                findViewById<QMUIAlphaImageButton>(R.id.ib_undo).isSelected = true
            }
        }
    }

    /**
     * Starts the bar on brightness with brightnessValue. On each radio change, the listener calls
     * w and x with that adjustment's numbers, which are the same bar bounds mapSeekToFilterValue
     * assumes. It then restores the stored field for the newly checked adjustment.
     */
    private fun setupSeekBar() {
        findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
        findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(brightnessValue)
        findViewById<RadioGroup>(R.id.rg_adjust).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_brightness -> {
                    currentFilter = MagicFilterType.BRIGHTNESS
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(brightnessValue)
                }
                R.id.rb_contrast -> {
                    currentFilter = MagicFilterType.CONTRAST
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, -50, 1f)
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(contrastValue)
                }
                R.id.rb_exposure -> {
                    currentFilter = MagicFilterType.EXPOSURE
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(exposureValue)
                }
                R.id.rb_hue -> {
                    currentFilter = MagicFilterType.HUE
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(0, 360, 0, 1f)
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(hueValue)
                }
                R.id.rb_saturation -> {
                    currentFilter = MagicFilterType.SATURATION
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(saturationValue)
                }
                R.id.rb_sharpen -> {
                    currentFilter = MagicFilterType.SHARPEN
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).w()
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).x(-100, 100, 0, 1f)
                    findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setValue(sharpenValue)
                }
            }
        }
        // Every call to a updates the filter, the label and the undo button, then pushes a new
        // StackBean. As a result, each callback adds its own history entry.
        findViewById<TwoLineSeekBar>(R.id.two_line_seek_bar).setOnSeekChangeListener(object : TwoLineSeekBar.a {
            override fun a(currentValue: Float, maxValue: Float) {
                findViewById<MagicImageView>(R.id.magic_image).h(mapSeekToFilterValue(currentValue), currentFilter)
                // The label shows the truncated integer while the filter gets the rounded percent.
                // For example, 2.7 shows as 2 and maps through (2.7 + 100) / 2 = 51.35, which
                // rounds to 51.
                findViewById<TextView>(R.id.tv_data).text = currentValue.toInt().toString()
                findViewById<QMUIAlphaImageButton>(R.id.ib_undo).isSelected = true
                val stackBean = StackBean()
                stackBean.setType(findViewById<RadioGroup>(R.id.rg_adjust).checkedRadioButtonId)
                stackBean.setValue(currentValue.toInt())
                editHistory.push(stackBean)
            }

            override fun b(currentValue: Float, maxValue: Float) {
            }
        })
    }

    /**
     * Linear interpolation from a 0..100 percent. For example, value 25 with min 0 and max 4 gives
     * 0 + 4 * 25 / 100 = 1.0; values 0 and 100 return min and max exactly.
     */
    private fun scaleToRange(value: Int, min: Float, max: Float): Float {
        return min + (max - min) * value / 100f
    }
}
