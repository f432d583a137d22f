/*
 * Shows local images in a four-column grid, lets the user select them and deletes the selection
 * after a confirmation dialog. The intent extra "clear_img" sets clearType, which picks the
 * source: 0 loads two system screenshot folders one after the other, while other values load every
 * image, with type 1 also enabling select mode and the sort options. The adapter's selection
 * listener keeps the select-all icon and the delete label in step with the selection. Each
 * finished deletion raises a per-type counter stored through SpUtils. init must run first, since
 * the adapter and spUtils are lateinit and loadPic fills the adapter.
 */
package com.velnevia.pic.edit.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.utils.MediaUtils
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.ScreenshotAdapter
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.util.SpUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

/**
 * 清理图片
 **/
class CleanupActivity : AdActivity() {
    /**
     * Assigned in init; loadPic, sortPics and the delete dialog all read it, so none of them may
     * run before init.
     */
    private lateinit var adapter: ScreenshotAdapter
    private var selectAllButton: QMUIAlphaImageButton? = null
    /**
     * Flipped by the select-all button and overwritten by the adapter's selection listener, so it
     * follows whatever state the adapter last reported.
     */
    private var allSelected: Boolean = false
    private lateinit var spUtils: SpUtils
    /**
     * Read from the intent in init. init treats 1 as album mode, loadPic treats 0 as screenshot
     * mode, and the value also suffixes the counter key.
     */
    private var clearType = 0
    /**
     * Deletion runs on a worker thread. Each runOnUiThread call is queued in order, so the final
     * block that clears the selection and hides loading runs after every queued removal.
     */
    fun showDeleteConfirm() {
        // 通过标题栏 post 弹出确认对话框
        findViewById<View>(R.id.topBar).post {
            val builder = QMUIDialog.MessageDialogBuilder(this@CleanupActivity)
            builder.setMessage("确定删除吗？")
            builder.addAction("取消") { dialog, _ ->
                dialog.dismiss()
            }
            builder.addAction("确定") { dialog, _ ->
                dialog.dismiss()
                showLoading("正在删除...")

                // 在后台线程执行删除操作
                Thread {
                    // 逐个删除文件
                    for (item in adapter.selectedItems) {
                        MediaUtils.deleteImage(
                            this@CleanupActivity,
                            item.path
                        )
                        // 从适配器中移除
                        runOnUiThread { adapter.remove(item) }
                    }

                    // 在UI线程更新界面
                    runOnUiThread {
                        // 清除选择
                        adapter.selectAll(false)
                        hideLoading()
                        showSuccessTip(findViewById(R.id.topBar), "删除成功~")
                        updateEmptyView()
                        // The counter key depends on the mode: a first deletion with clearType 1
                        // moves "clearImgType1" from 0 to 1.
                        spUtils.putInt(
                            "clearImgType$clearType",
                            spUtils.getInt("clearImgType$clearType", 0) + 1
                        )
                    }
                }.start()
            }
            builder.show()
        }
    }

    /**
     * 加载相册图片
     */
    private fun loadPic() {
        // Collects both screenshot folders. The second load is nested in the first callback, so
        // the adapter receives the combined list once, after both loads.
        val mediaModels = ArrayList<MediaModel>()
        if (clearType == 0) {
            // 依次加载两个系统截图目录中的图片
            val picturesScreenshotDir = App.getContext().getSystemScreenshotPath(1)
            MediaUtils.loadImage(
                this, path = picturesScreenshotDir
            ) { medias ->
                mediaModels.addAll(medias)

                val dcimScreenshotDir =
                    App.getContext().getSystemScreenshotPath(2)
                MediaUtils.loadImage(
                    this, path = dcimScreenshotDir
                ) { medias ->
                    mediaModels.addAll(medias)
                    // 更新适配器数据
                    adapter.setNewInstance(mediaModels)

                    // 更新空视图
                    updateEmptyView()
                }
            }
        } else {
            // 不指定目录加载图片
            MediaUtils.loadImage(
                this
            ) { medias ->
                // 排序
                if (medias.size > 1) {
                    // Sorts ascending by lastModifed. The reverse then puts the newest first:
                    // times 100, 300, 200 become 100, 200, 300, then 300, 200, 100.
                    medias.sortWith(PicModifiedComparator())
                }
                medias.reverse()
                // 更新适配器数据
                adapter.setNewInstance(medias)

                // 更新空视图
                updateEmptyView()
            }
        }
    }

    /**
     * 图片排序 true 按大小
     *
     * @param isSize
     */
    private fun sortPics(isSize: Boolean) {
        val sortedItems: MutableList<MediaModel> = adapter.data
        if (isSize) {
            // 大小
            if (sortedItems.size > 1) {
                // The size guard skips sorting for lists of zero or one item.
                sortedItems.sortWith(SizeComparator())
            }
        } else {
            // 时间
            if (sortedItems.size > 1) {
                sortedItems.sortWith(LastModifiedComparator())
            }
        }
        // Both branches sort ascending in place on the list from adapter.data, so this reverse
        // makes the order largest or newest first. notifyDataSetChanged redraws every cell because
        // any position may have moved.
        sortedItems.reverse()
        adapter.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun init() {
        // The left back button closes the activity.
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener({ v: View? -> this.finish() })
        selectAllButton = findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(
            R.mipmap.ic_all_unchecked,
            R.id.topbar_right_confirm
        )
        selectAllButton?.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        // The toggled flag is pushed to the adapter, and whenever the adapter calls the selection
        // listener, that listener sets allSelected again.
        selectAllButton?.setOnClickListener({ v: View? ->
            allSelected = !allSelected
            adapter.selectAll(allSelected)
        })
        spUtils = SpUtils(mActivity, "RecordCount")
        // 初始化适配器
        adapter = ScreenshotAdapter(ArrayList())
// 设置选择监听器
        adapter.setSelectionListener { isSelected: Boolean, selectedCount: Int, totalSize: Long ->
            allSelected = isSelected
            // 更新全选按钮状态
            if (isSelected) {
                selectAllButton?.setImageResource(R.mipmap.ic_all_checked)
            } else {
                selectAllButton?.setImageResource(R.mipmap.ic_all_unchecked)
            }

            // 更新删除按钮文本
            val sizeText: String = FileSizeFormatter.formatFileSize(adapter.getTotalSize())
            // The label is built from adapter.getTotalSize(), not from the listener's totalSize
            // argument.
            findViewById<QMUIAlphaTextView>(R.id.qtv_delete).setText("清理选中(" + sizeText + ")")
        }

        // 注册可点击的子控件
        adapter.addChildClickViewIds(R.id.imgcvhec)
        // Only taps on the R.id.imgcvhec child toggle selection; the item click listener below
        // turns taps elsewhere on a cell into a preview.
        adapter.setOnItemChildClickListener { _, _, position ->
            adapter.toggleSelection(
                position
            )
        }

        // Falls back to 0, the screenshot mode, when the extra is absent.
        clearType = intent.getIntExtra("clear_img", 0)

        // Only type 1 gets select mode and a visible sort group; every other value is titled as
        // screenshot cleanup.
        if (clearType == 1) {
            findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("相册清理")
            adapter.setSelectMode(true)
            findViewById<RadioGroup>(R.id.rg_sort).setVisibility(View.VISIBLE)
        } else {
            findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("清理截图")
            findViewById<RadioGroup>(R.id.rg_sort).setVisibility(View.GONE)
        }
        // rb_size sorts by size; any other checked id sorts by time.
        findViewById<RadioGroup>(R.id.rg_sort).setOnCheckedChangeListener { _, checkedId: Int ->
            sortPics(
                checkedId == R.id.rb_size
            )
        }


        // 设置预览点击监听器
        adapter.setOnItemClickListener { _, _, position ->
            val filePath =
                adapter.getItem(position).path
            // The preview gets a one-element list and starts at index 0, so only the tapped image
            // is shown.
            val paths = ArrayList<String>()
            paths.add(filePath)
            ImgPreviewActivity.start(mActivity, paths, 0)
        }

        // Four columns per row. Change animations are turned off after the adapter is set, so
        // cells redrawn by selection changes do not fade.
        findViewById<RecyclerView>(R.id.recycler_screenshot).setLayoutManager(GridLayoutManager(this, 4))
        findViewById<RecyclerView>(R.id.recycler_screenshot).setAdapter(adapter)
        (findViewById<RecyclerView>(R.id.recycler_screenshot)
            .itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)

// 加载数据
        loadPic()
    }

    /**
     * 更新空视图显示
     */
    private fun updateEmptyView() {
        // Only the empty branch touches the delete button, disabling it while the empty message is
        // shown.
        if (adapter.getItemCount() > 0) {
            findViewById<QMUIEmptyView>(R.id.empty_screenshot).hide()
        } else {
            findViewById<QMUIEmptyView>(R.id.empty_screenshot).show(false, "暂无相关图片", null, null, null)
            findViewById<QMUIAlphaTextView>(R.id.qtv_delete).setEnabled(false)
        }
    }

    /**
     * Acts only when v is the delete text view; clicks on any other view do nothing.
     */
    fun onBtnClick(v: View) {
        if (v == findViewById<View>(R.id.qtv_delete)) {
            val selectedItems =
                adapter.selectedItems
            // With nothing selected, a tip is shown instead of the confirmation dialog.
            if (!selectedItems.isEmpty()) {
                showDeleteConfirm()
            } else {
                showNormalTip(findViewById<QMUITopBarLayout>(R.id.topBar), "未选择待删除文件！")
            }
        }
    }

    /**
     * 图片排序比较器
     */
    private class SizeComparator : Comparator<MediaModel> {
        /**
         * Ascending by size. Long.compare avoids the overflow that subtracting two longs could
         * cause.
         */
        override fun compare(o1: MediaModel, o2: MediaModel): Int {
            return java.lang.Long.compare(o1.size, o2.size)
        }
    }

    private class LastModifiedComparator : Comparator<MediaModel> {
        override fun compare(o1: MediaModel, o2: MediaModel): Int {
            // Ascending by lastModifed; sortPics reverses the result to get newest first.
            return java.lang.Long.compare(o1.lastModifed, o2.lastModifed)
        }
    }

    /**
     * Gives the same ascending lastModifed order as LastModifiedComparator and is used by
     * loadPic's all-images branch.
     */
    private class PicModifiedComparator : Comparator<MediaModel> {
        override fun compare(o1: MediaModel, o2: MediaModel): Int {
            return java.lang.Long.compare(o1.lastModifed, o2.lastModifed)
        }
    }

    /**
     * Supplies the layout that holds every view id looked up in this activity.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_cleanup
    }
}
