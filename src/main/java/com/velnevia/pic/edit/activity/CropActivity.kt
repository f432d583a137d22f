/*
 * Lets the user crop an image file named by the "img" intent extra to a chosen aspect ratio,
 * preview the crop and hand the saved result back to the caller. The file is decoded on a worker
 * thread and put both into the crop view and into img_init, which doubles as the touch preview.
 * Each ratio button press sets the crop view's ratio and pushes the button id onto an undo
 * history. Undo and redo replay entries through applyCropState. Confirming saves the crop on a
 * worker thread and finishes with RESULT_OK and the saved path under "img".
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.entity.StackBean
import com.velnevia.pic.edit.util.BitmapSaver
import com.velnevia.pic.edit.util.UndoStack
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kotlinx.android.synthetic.main.activity_crop.*

import kotlin.concurrent.thread

class CropActivity : AdActivity(), View.OnClickListener {

    /**
     * One StackBean per ratio change, holding only the radio button id; the ratio itself is
     * derived again from that id when an entry is replayed.
     */
    private val history = UndoStack<StackBean>()
    /**
     * Id of the ratio currently applied; onClick compares against it so re-tapping a fixed ratio
     * pushes nothing.
     */
    private var selectedType = R.id.rb_crop1

    @SuppressLint("ClickableViewAccessibility")
    override fun init() {
        val path = intent.getStringExtra("img")
        // Without a path, init returns before any listener is attached, so the screen stays inert.
        if (path.isNullOrEmpty()) {
            return
        }

        rb_crop1.setOnClickListener(this)
        rb_crop2.setOnClickListener(this)
        rb_crop3.setOnClickListener(this)
        rb_crop4.setOnClickListener(this)
        rb_crop5.setOnClickListener(this)
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.addLeftBackImageButton().setOnClickListener(this::onTopBarBack)

        topBar.setTitle("裁剪")
        val configBtn = topBar.addRightImageButton(R.mipmap.ic_confirm, R.id.confirm_crop)
        configBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        configBtn.setOnClickListener(this::onCropConfirm)

        ib_preview.setVisibility(View.GONE)
        // Touch rather than click, so the preview lives only while a finger is down.
        ib_preview.setOnTouchListener(this::onPreviewTouch)
        ib_redo.setOnClickListener(this)
        ib_undo.setOnClickListener(this)

        loadImage(path)
    }

    private fun onPreviewTouch(v: View?, event: MotionEvent): Boolean {
        // Only ACTION_DOWN shows the current crop; every other action, including ACTION_MOVE and
        // ACTION_UP, hides img_init and the overlay view again.
        if (event.action == MotionEvent.ACTION_DOWN){
            val copped = crop_image.getCroppedImage()
            if (copped != null && !copped.isRecycled) {
                img_init.setImageBitmap(copped)
                img_init.setVisibility(View.VISIBLE)
                view.setVisibility(View.VISIBLE)
            }else{
                Log.i("aaa","view 预览 null")
            }
        }else{
            img_init.setVisibility(View.INVISIBLE)
            view.setVisibility(View.INVISIBLE)
        }
        // Consuming the event keeps the rest of the gesture coming to this listener.
        return true
    }

    //顶部导航栏左边返回按钮的点击事件
    private fun onTopBarBack(v: View) {
        finish()
    }

    private fun onCropConfirm(v: View) {
        val copped = crop_image.getCroppedImage()
        saveCroppedImage(copped)
    }

    /**
     * A null state falls back to free-form rb_crop1.
     */
    private fun applyCropState(state: StackBean?) {
        if (state==null) {
            crop_image.setFixedAspectRatio(false)
            rg_crop.check(R.id.rb_crop1)
            selectedType = R.id.rb_crop1
        }else{
            val checkedId = state.type
            rg_crop.check(checkedId)
            selectedType = checkedId
            // Example: a state of rb_crop3 checks that button and locks the crop to 4:3; an id
            // matching no branch still becomes selectedType but leaves the ratio as it was.
            when (checkedId) {
                R.id.rb_crop1 -> {
                    crop_image.setFixedAspectRatio(false)
                }
                R.id.rb_crop2 -> {
                    crop_image.setFixedAspectRatio(true)
                    crop_image.setAspectRatio(1, 1)
                }
                R.id.rb_crop3 -> {
                    crop_image.setFixedAspectRatio(true)
                    crop_image.setAspectRatio(4, 3)
                }
                R.id.rb_crop4 -> {
                    crop_image.setFixedAspectRatio(true)
                    crop_image.setAspectRatio(3, 2)
                }
                R.id.rb_crop5 -> {
                    crop_image.setFixedAspectRatio(true)
                    crop_image.setAspectRatio(2, 1)
                }
            }
        }
    }

    private fun loadImage(imgPath: String) {
        showLoading("")
        thread {
            // A null result means the file could not be decoded, and a tip is shown on topBar
            // instead.
            val bmp = BitmapFactory.decodeFile(imgPath)
            runOnUiThread {
                hideLoading()
                if (bmp != null) {
                    img_init.setImageBitmap(bmp)
                    crop_image.setImageBitmap(bmp)
                } else {
                    showNormalTip(topBar, "图片有误")
                }
            }
        }
    }

    private fun saveCroppedImage(bmp: Bitmap?) {
        // With no usable crop the activity ends without setResult, so the caller receives
        // RESULT_CANCELED.
        if (bmp == null || bmp.isRecycled) {
            finish()
        } else {
            showLoading("")
            thread {
                // The path comes back under the same "img" key the activity reads on entry.
                val path = BitmapSaver.saveBitmap(mContext, bmp, App.getContext().getSavePath())
                runOnUiThread {
                    hideLoading()
                    val intent = Intent()
                    intent.putExtra("img", path)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_crop

    override fun onClick(v: View?) {
        if (v == ib_undo) {
            if (history.canUndo()) {
                applyCropState(history.undo())
                // Undo stays highlighted only while entries remain, and redo becomes available.
                ib_undo.setSelected(history.canUndo())
                ib_redo.setSelected(true)
            }
            return
        }

        if (v == ib_redo) {
            if (history.canRedo()) {
                applyCropState(history.redo())
                ib_redo.setSelected(history.canRedo())
                ib_undo.setSelected(true)
            }
            return
        }

        var change = false
        if (v == rb_crop1) {
            // rb_crop1 has no same-selection check, so repeated taps each push a free-form entry.
            crop_image.setFixedAspectRatio(false)
            change = true
        } else if (v == rb_crop2) {
            // Returning here leaves both history and button highlights untouched.
            if (v?.id == selectedType) return
            crop_image.setFixedAspectRatio(true)
            crop_image.setAspectRatio(1, 1)
            change = true
        } else if (v == rb_crop3) {
            if (v?.id == selectedType) return
            crop_image.setFixedAspectRatio(true)
            crop_image.setAspectRatio(4, 3)
            change = true
        } else if (v == rb_crop4) {
            if (v?.id == selectedType) return
            crop_image.setFixedAspectRatio(true)
            crop_image.setAspectRatio(3, 2)
            change = true
        } else if (v == rb_crop5) {
            if (v?.id == selectedType) return
            crop_image.setFixedAspectRatio(true)
            crop_image.setAspectRatio(2, 1)
            change = true
        }

        if (change) {
            ib_undo.setSelected(true)

            // v is non-null here, since change is set only when v matched one of the ratio
            // buttons.
            selectedType = v!!.id
            history.push(StackBean().apply {
                type = v.id
            })
        }
    }
}
