/*
 * Shows groups of similar photos found by SimilarityUtils, lets the user select images in them,
 * and deletes the chosen ones after a confirmation dialog. Data arrives two ways: loadData, which
 * runs once storage permission is granted, and an observer on the scan state that fills the
 * adapter when the scan reports true. The adapter reports selection changes through
 * onSelectedCountChanged, which keeps the bottom delete button's visibility and size label in
 * step. Both deletion paths delete the files, bump a stored counter, then ask SimilarityUtils to
 * drop missing images and refill the list with what remains.
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.doris.media.picker.utils.MediaUtils
import com.doris.media.picker.utils.permission.PermissionUtils
import com.doris.media.picker.widget.LoadingView
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.ClearResembleAdapter
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.util.SimilarityUtils
import com.velnevia.pic.edit.util.SpUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import java.io.File
import kotlinx.coroutines.launch

/**
 * 相似照片清理
 * */
@SuppressLint("SetTextI18n")
class ClearResembleActivity : AdActivity(), ClearResembleAdapter.Listener {

    /**
     * Holds the groups of similar images and the shared set of selected paths; it is lateinit, so
     * it must be set in init before any callback touches it.
     */
    private lateinit var mAdapter: ClearResembleAdapter
    /**
     * Preferences store named "RecordCount", used here only for the "clearResembleCount" tally of
     * confirmed deletions.
     */
    private lateinit var mSpUtils: SpUtils

    override fun getLayoutId(): Int {
        return R.layout.activity_clear_resemble
    }

    override fun init() {
        val topBar:QMUITopBarLayout=findViewById(R.id.topBar)
        topBar.setTitle("相似照片")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Reloads the groups whenever an activity launched through this launcher returns
        // RESULT_OK.
        val startActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                loadData()
            }
        }
        mSpUtils = SpUtils(mContext, "RecordCount")

        mAdapter = ClearResembleAdapter(this)
        val recyclerImg: RecyclerView = findViewById(R.id.recycler_img)
        recyclerImg.layoutManager = LinearLayoutManager(mContext)
        (recyclerImg.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerImg.adapter = mAdapter
        // The bottom button targets every selected image across all groups and goes through
        // adCloseCallBack to show the confirmation.
        findViewById<QMUIAlphaTextView>(R.id.iv_delete).setOnClickListener {
            adCloseCallBack()
        }
        // A true scan state means SimilarityUtils already holds the results, so the loading view
        // is hidden and a copy of the list is shown; false values are ignored.
        SimilarityUtils.getScanState().observe(this) {
            if (it) {
                findViewById<LoadingView>(R.id.loading_view).hide()
                mAdapter.setEmptyView(createEmptyView())
                mAdapter.setNewInstance(ArrayList(SimilarityUtils.getResembles()))
            }
        }
        mAdapter.addChildClickViewIds(R.id.iv_close, R.id.iv_delete)
        mAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.iv_close -> mAdapter.clearItemSelections(position)
                // Deletes only the selected images that belong to this group. For example, with
                // selections {a, c, x} and the group [a, b, c], only a and c are passed to toDel.
                // Nothing happens if none of them match.
                R.id.iv_delete -> {
                    val selectedImgs = mAdapter.selectedImgs
                    if (selectedImgs.size > 0) {
                        val node = mAdapter.getItem(position)
                        val imgs = node.imgs
                        val delete = ArrayList<String>()
                        for (path in imgs) {
                            if (selectedImgs.contains(path)) {
                                delete.add(path)
                            }
                        }
                        if (delete.size > 0) {
                            toDel(delete)
                        }
                    }
                }
            }
        }
        // loadData runs only from onGranted; if permission is refused, the loading view's button
        // opens the permission settings through XXPermissions.
        PermissionUtils.requestPermission(
            this@ClearResembleActivity,
            "用于获取和清理手机相似照片",
            object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    loadData()
                }
            },
            Permission.WRITE_EXTERNAL_STORAGE
        )
        findViewById<LoadingView>(R.id.loading_view).apply {
            setPermissionBtnColor(Color.WHITE)
            setPermissionBtnBorderColor(Color.WHITE)
            setBtnClickListener { XXPermissions.startPermissionActivity(mContext) }
        }
    }

    /**
     * Builds the full-size, centered, bold text view that the adapter shows when it has no groups.
     */
    private fun createEmptyView(): TextView {
        val emptyView = TextView(mContext)
        emptyView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        emptyView.textSize = 20f
        emptyView.text = "暂无相似图片"
        org.jetbrains.anko.c.a(emptyView, Color.LTGRAY)
        emptyView.gravity = Gravity.CENTER
        emptyView.paint.isFakeBoldText = true
        return emptyView
    }

    /**
     * Opens the preview at imgIndex within the group at position, passing all of that group's
     * paths.
     */
    override fun onPreviewImage(position: Int, imgIndex: Int) {
        val node = mAdapter.getItem(position)
        val imgs = node.imgs
        ImgPreviewActivity.start(mContext, imgs, imgIndex)
    }

    /**
     * Sums the on-disk size of every selected path, so the label shows the total across all
     * groups; the button is hidden when nothing is selected.
     */
    override fun onSelectedCountChanged(selectedSize: Int) {
        findViewById<QMUIAlphaTextView>(R.id.iv_delete).visibility =
            if (selectedSize > 0) View.VISIBLE else View.GONE
        var size: Long = 0
        for (img in mAdapter.selectedImgs) {
            size += FileSizeFormatter.getFileSize(File(img))
        }
        findViewById<QMUIAlphaTextView>(R.id.iv_delete).text =
            "清理选中(${FileSizeFormatter.formatFileSize(size)})"

    }

    override fun adCloseCallBack() {
        super.adCloseCallBack()
        // Posting to the top bar's queue builds the dialog on a later main-thread turn, after the
        // superclass handling; the count in the message is read from selectedCount at that moment.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            val builder = QMUIDialog.MessageDialogBuilder(mContext)//context
            builder.setMessage("确定删除选中的" + mAdapter.selectedCount + "张图片？")//内容
            builder.addAction("取消") { dialog, _ ->
                dialog.dismiss()
            }
            builder.addAction("确定") { dialog, _ ->
                dialog.dismiss()
                lifecycleScope.launch {
                    showLoading("")
                    // Images are deleted one by one inside the lifecycle coroutine, and the
                    // counter goes up once per confirmed batch, not once per image.
                    for (img in mAdapter.selectedImgs) {
                        MediaUtils.deleteImage(mContext, img)
                    }
                    val clearResembleCount = mSpUtils.getInt("clearResembleCount",0) +1
                    mSpUtils.putInt("clearResembleCount",clearResembleCount)
                    // The callback clears the selections, resets the button through
                    // onSelectedCountChanged(0), and replaces the list with the groups that still
                    // exist.
                    SimilarityUtils.removeMissingImages {
                        hideLoading()
                        mAdapter.selectedImgs.clear()
                        onSelectedCountChanged(0)
                        mAdapter.setNewInstance(ArrayList(it))
                    }
                }
            }
            builder.show()//显示
        }
    }

    /**
     * Follows the same flow as adCloseCallBack but deletes only the given paths, while still
     * clearing the whole selection set afterward.
     */
    private fun toDel(delete: ArrayList<String>) {
        val builder = QMUIDialog.MessageDialogBuilder(mContext)//context
        builder.setMessage("确定删除选中的" + delete.size + "张图片？")//内容
        builder.addAction("取消") { dialog, _ ->
            dialog.dismiss()
        }
        builder.addAction("确定") { dialog, _ ->
            dialog.dismiss()
            lifecycleScope.launch {
                showLoading("")
                for (img in delete) {
                    MediaUtils.deleteImage(mContext, img)
                }
                val clearResembleCount = mSpUtils.getInt("clearResembleCount",0) +1
                mSpUtils.putInt("clearResembleCount",clearResembleCount)
                SimilarityUtils.removeMissingImages {
                    hideLoading()
                    mAdapter.selectedImgs.clear()
                    onSelectedCountChanged(0)
                    mAdapter.setNewInstance(ArrayList(it))
                }
            }
        }
        builder.show()//显示
    }

    /**
     * The result callback is wrapped in runOnUiThread so the view updates happen on the main
     * thread; here the empty view is set after the data, the reverse of the scan observer's order.
     */
    private fun loadData() {
        SimilarityUtils.loadData {
            runOnUiThread {
                findViewById<LoadingView>(R.id.loading_view).hide()
                mAdapter.setNewInstance(ArrayList(it))
                mAdapter.setEmptyView(createEmptyView())
            }
        }
    }


}
