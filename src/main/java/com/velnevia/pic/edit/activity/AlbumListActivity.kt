/*
 * Shows the hidden images of one folder in a three-column grid and lets the user add, preview and
 * delete them. init reads the FolderModel from the intent and wires the picker launcher, the
 * top-bar button, the adapter click handlers and the delete bar. It then lists the folder with
 * loadData if all-files access is granted. Listing and copying run on a worker thread and hand
 * their result to the adapter on the UI thread. Edit mode, flipped by toggleEditMode, decides
 * whether a tap toggles a check or opens a preview, and whether back leaves edit mode or closes
 * the page with a result.
 */
package com.velnevia.pic.edit.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.contract.MediaPickerContract
import com.doris.media.picker.widget.LoadingView
import com.hjq.permissions.XXPermissions
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.AlbumAdapter
import com.velnevia.pic.edit.entity.FolderModel
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.util.SpUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.io.File
import java.util.ArrayList
import kotlin.concurrent.thread

class AlbumListActivity : AdActivity() {

    /**
     * Set in init from the intent extra. Every folder path is built from its name, so init must
     * assign it before any loading or picking happens.
     */
    private lateinit var mFolderModel: FolderModel

    private var mTopRightButton: QMUIAlphaImageButton? = null
    private lateinit var mPickerImg: ActivityResultLauncher<MediaPickerParameter>
    private lateinit var mSpUtils: SpUtils
    private lateinit var mAdapter: AlbumAdapter
    /**
     * toggleEditMode keeps this in step with mAdapter.showCheckBox. The item click handler and
     * doOnBackPressed read the adapter flag, not this field.
     */
    private var editMode = false

    /**
     * Turns on the AdActivity ad flow. adCloseCallBack below opens the picker once an ad has
     * closed.
     */
    override fun isAdEnabled() = true

    // Lists the hidden images (stored with a ".m" suffix) of the folder in a background thread
    private fun loadData() {
        // Filled on the worker thread and handed to the adapter inside runOnUiThread, only after
        // the listing loop has ended.
        val imgs = mutableListOf<String>()
        thread {
            val path = "${App.getContext().getAlbumPath()}/${mFolderModel.name}"
            // Creates the folder if it is missing, so a first visit lists an empty directory.
            // list() returns null when the path is not a readable directory, and the safe call
            // then adds nothing.
            FileSizeFormatter.createDir(path)
            val files = File(path).list()
            files?.forEach { file ->
                if (file.contains(".m")) imgs.add("$path/$file")
            }
            runOnUiThread {
                findViewById<LoadingView>(R.id.loading_view).hide()
                findViewById<QMUIAlphaImageButton>(R.id.ib_add).visibility = View.VISIBLE
                mAdapter.setNewInstance(imgs)
                // The placeholder is shown only when no image was found.
                if (imgs.size == 0) findViewById<ImageView>(R.id.img_empty).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Entering edit mode shows the checkboxes and the bottom delete bar and hides the add button.
     * Leaving reverses this, clears every check and resets the select-all toggle, so the next edit
     * starts with nothing selected.
     */
    private fun toggleEditMode() {
        editMode = !editMode
        if (!editMode) {
            mTopRightButton?.setImageResource(R.mipmap.ic_edit)
            mAdapter.showCheckBox = false
            // Rebinds every row so each cell picks up the new showCheckBox value.
            mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)
            findViewById<QMUIAlphaImageButton>(R.id.ib_add).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.ll_bottom).visibility = View.GONE
            mAdapter.checkedMap.clear()
            findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).isSelected = false
            findViewById<QMUIAlphaTextView>(R.id.qtv_all_check)
                .setCompoundDrawables(getDrawableWithBounds(R.mipmap.ic_item_unchecked), null, null, null)
        } else {
            mTopRightButton?.setImageResource(R.mipmap.ic_edit_done)
            mAdapter.showCheckBox = true
            mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)
            findViewById<QMUIAlphaImageButton>(R.id.ib_add).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.ll_bottom).visibility = View.VISIBLE
        }
    }

    /**
     * setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
     * minimum size. For example, a 48x48 icon gets bounds (0, 0, 48, 48).
     */
    private fun getDrawableWithBounds(resId: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(this, resId)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        return drawable
    }

    /**
     * Asks before deleting. On confirm, each checked file is deleted from disk and its path
     * removed from the adapter, then doOnBackPressed leaves edit mode, which also clears
     * checkedMap.
     */
    private fun showDeleteConfirm() {
        val builder = QMUIDialog.MessageDialogBuilder(mContext)
        builder.setMessage("是否要删除选中的图片？")
        builder.addAction("取消") { dialog, _ -> dialog.dismiss() }
        builder.addAction("确定") { dialog, _ ->
            dialog.dismiss()
            // Only entries whose value is true are deleted. A path tapped twice stays in the map
            // as false and is kept.
            for ((key, value) in mAdapter.checkedMap.entries) {
                if (value) {
                    FileSizeFormatter.deleteFile(key)
                    mAdapter.remove(key)
                }
            }
            showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topBar), "删除成功")
            // Edit mode is still on here, so doOnBackPressed only leaves edit mode and the page
            // stays open.
            doOnBackPressed()
            // Checked after leaving edit mode, so the placeholder appears once the last image is
            // gone.
            if (mAdapter.data.size == 0) {
                findViewById<ImageView>(R.id.img_empty).visibility = View.VISIBLE
            }
        }
        builder.show()
    }

    override fun init() {
        // Without a FolderModel there is no folder to show, so the page closes before any view or
        // launcher is set up.
        val folderModel = intent.getParcelableExtra<FolderModel>("data")
        if (folderModel == null) {
            finish()
            return
        }
        mFolderModel = folderModel
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle("相册隐私")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        // Registered inside init, before the activity is started, as the activity result API
        // requires.
        mPickerImg = registerForActivityResult(MediaPickerContract()) { result ->
            if (result.isPicker) {
                // Keeps a running total of added images in the "RecordCount" preferences: 3 stored
                // plus 2 picked writes 5. mSpUtils is assigned further down in init, before any
                // result can arrive.
                val count = mSpUtils.getInt("addImgCount", 0) + result.size()
                mSpUtils.putInt("addImgCount", count)
                showLoading("正在添加")
                val path = "${App.getContext().getAlbumPath()}/${mFolderModel.name}"
                // The copies and the rescan run off the main thread, as loadData's listing does.
                thread {
                    FileSizeFormatter.createDir(path)
                    for (data in result.data) {
                        // Each picked file is copied under its own name plus the ".m" suffix,
                        // which is what the listing matches on.
                        FileSizeFormatter.copyFile(data.path, "${path}/${data.name}.m")
                    }
                    val imgs = mutableListOf<String>()
                    // Rebuilds the whole list from disk rather than appending, so the grid shows
                    // exactly what the folder holds.
                    File(path).list()?.forEach { if (it.contains(".m")) imgs.add("$path/$it") }
                    runOnUiThread {
                        hideLoading()
                        findViewById<LoadingView>(R.id.loading_view).hide()
                        findViewById<ImageView>(R.id.img_empty).visibility = View.GONE
                        mAdapter.setNewInstance(imgs)
                    }
                }
            }
        }

        findViewById<QMUIAlphaImageButton>(R.id.ib_add).setOnClickListener {
            mPickerImg.launch(MediaPickerParameter().max(10))
        }
        mTopRightButton = topBar.addRightImageButton(R.mipmap.ic_edit, R.id.topbar_right_share)
        mTopRightButton?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        mTopRightButton?.setOnClickListener(View.OnClickListener {
            toggleEditMode()
        })
        mSpUtils = SpUtils(mContext, "RecordCount")
        mAdapter = AlbumAdapter()
        // In edit mode a tap toggles that path in checkedMap. A missing entry counts as unchecked,
        // so the first tap sets it true. Outside edit mode the tap opens the preview with a copy
        // of the current paths and the tapped position.
        mAdapter.setOnItemClickListener { _, _, position ->
            if (mAdapter.showCheckBox) {
                val item = mAdapter.getItem(position)
                val isChecked = mAdapter.checkedMap[item]
                if (isChecked != null) {
                    mAdapter.checkedMap[item] = !isChecked
                } else {
                    mAdapter.checkedMap[item] = true
                }
                mAdapter.notifyItemRangeChanged(0, mAdapter.itemCount)
            } else {
                ImgPreviewActivity.start(this@AlbumListActivity, ArrayList(mAdapter.data), position)
            }
        }

        // Turning select-all on marks every current path true. Turning it off clears the map
        // rather than setting the entries false.
        findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).setOnClickListener {
            val allCheck = findViewById<QMUIAlphaTextView>(R.id.qtv_all_check)
            allCheck.isSelected = !allCheck.isSelected
            if (allCheck.isSelected) {
                for (data in mAdapter.data) {
                    val isChecked = mAdapter.checkedMap[data]
                    if (isChecked != null) {
                        mAdapter.checkedMap[data] = true
                    } else {
                        mAdapter.checkedMap[data] = true
                    }
                }
                allCheck.setCompoundDrawables(
                    getDrawableWithBounds(R.mipmap.ic_item_checked), null, null, null)
            } else {
                mAdapter.checkedMap.clear()
                allCheck.setCompoundDrawables(
                    getDrawableWithBounds(R.mipmap.ic_item_unchecked), null, null, null)
            }
            mAdapter.notifyDataSetChanged()
        }

        findViewById<QMUIAlphaTextView>(R.id.qib_delete).setOnClickListener {
            showDeleteConfirm()
        }
        findViewById<RecyclerView>(R.id.recycler_album).setLayoutManager(GridLayoutManager(mContext, 3))
        findViewById<RecyclerView>(R.id.recycler_album).setAdapter(mAdapter)
        // The folder is listed only when all-files access is granted. Otherwise the loading view
        // shows its no-permission state, and its button opens the permission settings page.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            loadData()
        } else {
            findViewById<LoadingView>(R.id.loading_view).showNoPermission()
        }
        findViewById<LoadingView>(R.id.loading_view).setBtnClickListener(View.OnClickListener {
            XXPermissions.startPermissionActivity(this@AlbumListActivity)
        })
    }

    /**
     * Runs whenever the page comes back from a stopped state, such as returning from the settings
     * page. If access is now granted, the folder is reloaded with the spinner showing.
     */
    override fun onRestart() {
        super.onRestart()
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            findViewById<LoadingView>(R.id.loading_view).showLoading()
            loadData()
        }
    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posted to the top bar so the picker launches on a later pass of the main loop rather
        // than inside the ad callback.
        findViewById<QMUITopBarLayout>(R.id.topBar).post { mPickerImg.launch(MediaPickerParameter().max(50)) }
    }

    /**
     * Back first leaves edit mode. Only outside edit mode does the page close, returning RESULT_OK
     * with the first image path under "img". The extra is set even when the list is empty.
     */
    override fun doOnBackPressed() {
        if (mAdapter.showCheckBox) {
            // Leaving edit mode instead of closing the page
            toggleEditMode()
        } else {
            val intent = Intent()
            if (mAdapter.itemCount == 0) {
                intent.putExtra("img", "")
                setResult(RESULT_OK, intent)
            } else if (mAdapter.itemCount > 0) {
                intent.putExtra("img", mAdapter.getItem(0))
                setResult(RESULT_OK, intent)
            }
            super.doOnBackPressed()
        }
    }

    override fun getLayoutId() = R.layout.activity_album_list
}
