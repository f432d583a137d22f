/*
 * Lets the user rotate an image in 90-degree steps and flip it horizontally or vertically, with
 * undo and redo, then saves the result and returns its path. The image path comes from the "img"
 * extra. Each edit updates the rotation and flip fields and pushes a StackBean holding the button
 * id and the rotation after that step, and editedBitmap redraws from the file on disk using those
 * fields. Undo and redo take the rotation from a stack entry and toggle the flip named by the
 * entry being undone or redone. Confirm writes the edited bitmap on a background thread and passes
 * the saved path back as the "img" result.
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.entity.StackBean
import com.velnevia.pic.edit.util.BitmapSaver
import com.velnevia.pic.edit.util.UndoStack
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import kotlinx.android.synthetic.main.activity_rotate.*
import kotlin.concurrent.thread

/**
 * @description：{自定义旋转}
 */
class RotateActivity : AdActivity(), View.OnClickListener {
    /** 图片旋转角度 */
    private var rotation = 0

    /** 水平翻转状态 */
    private var flipHorizontal = false

    /** 垂直翻转状态 */
    private var flipVertical = false

    /** 撤销/重做历史栈 */
    private val history: UndoStack<StackBean> = UndoStack<StackBean>()

    /** 图片路径 */
    private var imagePath = ""

    /** 返回按钮点击 */
    private fun onBackClick(view: View) {
        finish()
    }

    /** 确认按钮点击 */
    private fun onConfirmClick(view: View) {
        applyRotation()
    }

    /** 预览按钮触摸监听 */
    private fun onPreviewTouch(view: View, event: MotionEvent): Boolean {
        // While the preview button is held, the unedited original is shown and the edited view
        // hidden; release or cancel swaps them back. Returning true keeps the rest of the touch
        // sequence coming to this listener.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            findViewById<ImageView>(R.id.img_init).setVisibility(View.GONE)
            findViewById<ImageView>(R.id.crop_image).setVisibility(View.VISIBLE)
        } else {
            findViewById<ImageView>(R.id.img_init).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.crop_image).setVisibility(View.INVISIBLE)
        }
        return true
    }

    private fun saveAndReturn(bitmap: Bitmap) {
        showLoading("")
        // Saving runs off the main thread; hiding the dialog, setting the result and finishing
        // happen back on the UI thread after the file is written.
        thread {
            val savedPath = BitmapSaver.saveBitmap(mContext, bitmap, App.getContext().getSavePath())
            runOnUiThread {
                hideLoading()
                val intent = Intent()
                intent.putExtra("img", savedPath)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun restoreState(bean: StackBean?) {
        // A null entry means undo went past the first step, so rotation goes back to 0; flips are
        // handled separately by toggleFlip.
        if (bean == null) {
            rotation = 0
            updateImage()
        } else {
            rotation = bean.getValue()
            updateImage()
        }
    }

    /** A flip step turns its flip over: when it is made, undone or redone. */
    private fun toggleFlip(bean: StackBean?) {
        // Entries from the rotate buttons, and a null entry, leave both flips unchanged.
        when (bean?.getType()) {
            R.id.rb_tab3 -> flipHorizontal = !flipHorizontal
            R.id.rb_tab4 -> flipVertical = !flipVertical
        }
    }

    /** The picture rotated, then flipped as the flips stand, whatever the last step was. */
    private fun editedBitmap(): Bitmap {
        // The file is decoded afresh each time, so steps never compound on an already edited
        // bitmap; rotation is applied first, then the flips in the order the fields are checked.
        var bitmap = BitmapSaver.rotateByDegree(BitmapFactory.decodeFile(imagePath), rotation)
        if (flipHorizontal) bitmap = BitmapSaver.flipBitmap(bitmap, false)
        if (flipVertical) bitmap = BitmapSaver.flipBitmap(bitmap, true)
        return bitmap
    }

    private fun loadImage(path: String) {
        showLoading("")
        thread {
            val bitmap = BitmapFactory.decodeFile(path)
            runOnUiThread {
                hideLoading()
                // decodeFile gives null for an unreadable file; in that case an error tip is shown
                // and both image views stay empty.
                if (null != bitmap) {
                    findViewById<ImageView>(R.id.img_init).setImageBitmap(bitmap)
                    findViewById<ImageView>(R.id.crop_image).setImageBitmap(bitmap)
                } else {
                    showErrorTip(findViewById(R.id.topBar), "图片有误")
                }
            }
        }
    }

    private fun applyRotation() {
        // With no step in effect (nothing done yet, or everything undone), confirm does nothing
        // and the activity stays open.
        history.current() ?: return
        saveAndReturn(editedBitmap())
    }

    private fun updateImage() {
        findViewById<ImageView>(R.id.crop_image).setImageBitmap(editedBitmap())
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun init() {
        val img = intent.getStringExtra("img")
        // Without an image path there is nothing to edit, so the activity closes at once.
        if (img.isNullOrEmpty()) {
            finish()
            return
        }
        imagePath = img.toString()

        findViewById<QMUIAlphaImageButton>(R.id.rb_tab1).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.rb_tab2).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.rb_tab3).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.rb_tab4).setOnClickListener(this)
        topBar.addLeftBackImageButton().setOnClickListener { view -> onBackClick(view) }
        topBar.setTitle("旋转")
        val confirmBtn = topBar.addRightImageButton(R.mipmap.ic_confirm, R.id.topbar_right_confirm)
        confirmBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        confirmBtn.setOnClickListener { view -> onConfirmClick(view) }
        findViewById<QMUIAlphaImageButton>(R.id.ib_preview).setOnTouchListener { view, event -> onPreviewTouch(view, event) }
        findViewById<QMUIAlphaImageButton>(R.id.ib_redo).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_undo).setOnClickListener(this)
        loadImage(imagePath)
    }

    override fun onClick(view: View?) {
        // 是否产生了需要记录的新编辑操作
        var changed = false
        // 撤销操作
        if (view == findViewById<QMUIAlphaImageButton>(R.id.ib_undo)) {
            if (history.canUndo()) {
                // The flip of the entry being left is toggled back before undo moves off it; the
                // new current entry then supplies the rotation.
                toggleFlip(history.current())
                val bean = history.undo()
                restoreState(bean)
                // Selected state marks whether undo or redo is currently available.
                findViewById<QMUIAlphaImageButton>(R.id.ib_undo).setSelected(history.canUndo())
                findViewById<QMUIAlphaImageButton>(R.id.ib_redo).setSelected(true)
            }
            // 重做操作
        } else if (view == findViewById<QMUIAlphaImageButton>(R.id.ib_redo)) {
            if (history.canRedo()) {
                // The redone entry's flip is toggled again and its stored rotation restored.
                val bean = history.redo() ?: return
                toggleFlip(bean)
                restoreState(bean)
                findViewById<QMUIAlphaImageButton>(R.id.ib_redo).setSelected(history.canRedo())
                findViewById<QMUIAlphaImageButton>(R.id.ib_undo).setSelected(true)
            }
            // 还原角度
        } else if (view == findViewById<QMUIAlphaImageButton>(R.id.rb_tab1)) {
            rotation = 0
            changed = true
            // 逆时针旋转
        } else if (view == findViewById<QMUIAlphaImageButton>(R.id.rb_tab2)) {
            // Each press turns counterclockwise by 90 degrees and the value is not wrapped, so two
            // presses give -180 and five give -450.
            rotation -= 90
            changed = true
            // 水平翻转
        } else if (view == findViewById<QMUIAlphaImageButton>(R.id.rb_tab3)) {
            // Flip buttons change no field here; the toggle happens below once their entry is
            // pushed.
            changed = true
            // 垂直翻转
        } else if (view == findViewById<QMUIAlphaImageButton>(R.id.rb_tab4)) {
            changed = true
        }
        if (changed) {
            val bean = StackBean()
            // The view id becomes the entry type that toggleFlip later reads, and the stored
            // rotation is the value after this step.
            bean.setType(view!!.getId())
            bean.setValue(rotation)
            history.push(bean)
            // Toggled after the push so the flip fields match the new top entry before the redraw.
            toggleFlip(bean)
            findViewById<QMUIAlphaImageButton>(R.id.ib_undo).setSelected(true)
            updateImage()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_rotate
    }
}
