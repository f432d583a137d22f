/*
 * Lets the user pick images, set a compression quality and output format for each one, preview the
 * result and send the batch on for compression. The horizontal list picAdapter keeps a placeholder
 * at position 0 that opens the media picker, followed by one CompressModel per image. The checked
 * item is the one every control edits. Selecting an item pushes its compressIndex and formatIndex
 * into the quality and format grids. The slider, the quality presets and the format grid write
 * back into that item, and showPreview then reloads the images and sizes. The crop, rotate and
 * adjust editors return a new path that is stored as desFilePath, and later previews and
 * measurements use it in place of filePath.
 */
package com.velnevia.pic.edit.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.MediaPickerResult
import com.doris.media.picker.result.contract.MediaPickerContract
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.BaseCheckPositionAdapter
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.util.BitmapSaver
import com.velnevia.pic.edit.util.DateUtil
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import java.io.File

import kotlin.concurrent.thread

/**
 * init, getLayoutId and adCloseCallBack override AdActivity members. The class is also the click
 * listener for the crop, rotate and adjust buttons, which onClick dispatches.
 */
class CompressPicActivity : AdActivity(), View.OnClickListener {
    /**
     * Caches views by id for findCachedView, so repeated lookups skip findViewById.
     */
    private val viewCache = hashMapOf<Int, View>()

    /**
     * Format choices from DateUtil.getFormatList(). A model's formatIndex indexes this list and
     * also picks the Bitmap.CompressFormat in calCompressedSize.
     */
    private lateinit var formatTypeAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>

    /**
     * Registered in init; each successful pick appends one image through onMediaPicked.
     */
    private lateinit var pickerMedia: ActivityResultLauncher<MediaPickerParameter>

    /**
     * Position 0 holds the add placeholder set up in init, so real images start at index 1.
     */
    private lateinit var picAdapter: BaseCheckPositionAdapter<CompressModel, BaseViewHolder>
    /**
     * Three presets whose values are the compressNum levels 9, 6 and 1. Its checked index mirrors
     * the selected item's compressIndex.
     */
    private lateinit var qualityAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>

    /**
     * Shared by the crop, rotate and adjust editors, so every editor result goes to onCropResult.
     */
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>
    /**
     * Launches CompressResultActivity; an OK result also finishes this screen.
     */
    private lateinit var compressLauncher: ActivityResultLauncher<Intent>
    /**
     * True while the preview button is held. PreviewCompressTask reads it to decide whether to
     * show its output.
     */
    var previewing = false
        private set
    /** Counts the size measurements asked for; only the newest one is shown. */
    private var sizeRequest = 0

    /**
     * Shows a toast and stops when only the placeholder exists (size below 2). Otherwise it copies
     * items 1 onward, resolves each formatIndex to its format string in resultFormat and sends
     * them as the "data" extra. The list holds the adapter's own model objects, so resultFormat is
     * written onto them as well.
     */
    private fun startCompress() {
        val intent = Intent(this, CompressResultActivity::class.java)
        val list = picAdapter.data
        if (list.size < 2) {
            Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show()
            return
        }
        val arrayList = ArrayList<CompressModel>()
        for (i in 1 until list.size) {
            val model = list[i]
            model.resultFormat = formatTypeAdapter.getItem(model.formatIndex)
            arrayList.add(model)
        }

        intent.putParcelableArrayListExtra("data", arrayList)
        compressLauncher.launch(intent)
    }

    // Views that were not found are not cached
    fun findCachedView(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }


    /**
     * Shows the edited image in img_show when desFilePath is set, else the original. It always
     * loads the original into img_preview, so holding the preview button compares against it.
     * tv_bf_size gets the byte size of the shown file, and the slider label shows compressNum
     * times 10; for example, 9 gives 90%.
     */
    private fun showPreview(position: Int) {
        val item = picAdapter.getItem(position)
        val path = if (item.desFilePath.isNullOrEmpty()) item.filePath else item.desFilePath
        Glide.with(this).load(path).into(findCachedView(R.id.img_show) as ImageView)
        Glide.with(this).load(item.filePath).into(findCachedView(R.id.img_preview) as ImageView)
        val qlt = item.compressNum
        val size = FileSizeFormatter.getFileSize(File(path))
        // calCompressedSize reads the checked item rather than position. Every caller here passes
        // the checked position, so both refer to the same image.
        calCompressedSize()
        (findCachedView(R.id.tv_bf_size) as TextView).text =
            FileSizeFormatter.formatFileSize(size)
        (findCachedView(R.id.tv_seek_size) as TextView).text = "${qlt * 10}%"
    }

    /**
     * Maps formatIndex to a CompressFormat: 1 gives PNG, 4 gives WEBP, and 2 or any other index
     * gives JPEG. Quality is compressNum times 10, so the default of 9 is measured at 90.
     */
    private fun calCompressedSize() {
        val item = picAdapter.getItem(picAdapter.checkedPosition)
        val path = if (item.desFilePath.isNullOrEmpty()) item.filePath else item.desFilePath
        val frmt = when (item.formatIndex) {
            1 -> Bitmap.CompressFormat.PNG
            2 -> Bitmap.CompressFormat.JPEG
            4 -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        val qlt = item.compressNum * 10
        // Measures the compressed size off the main thread, then shows it unless a newer
        // measurement has been asked for since.
        val request = ++sizeRequest
        thread {
            val fileSize = BitmapSaver.getCompressedSize(path, frmt, qlt)
            runOnUiThread {
                // For example, two quick slider moves start requests 1 and 2. If request 1
                // finishes last, it finds sizeRequest at 2 and its result is dropped.
                if (request == sizeRequest) (findCachedView(R.id.tv_after_size) as TextView).text =
                    FileSizeFormatter.formatFileSize(fileSize.toLong())
            }
        }
    }

    /**
     * Ignores the view; it only adapts finish to the click-listener signature.
     */
    private fun finishActivity(view: View) {
        finish()
    }

    /**
     * Records usage with code 2, then calls adCloseCallBack directly, whose override posts
     * startCompress.
     */
    private fun onSaveClick(v: View) {
        DateUtil.recordUsage(this, 2)
        adCloseCallBack()
    }

    /**
     * Cancelled picks are ignored. Only firstPath is used, so each pick adds one image with
     * compressNum 9, the same default given to images passed in through the intent.
     */
    private fun onMediaPicked(result: MediaPickerResult) {
        if (result.isPicker) {
            CompressModel().apply {
                compressNum = 9
                filePath = result.firstPath
                picAdapter.addData(this)
            }
        }
    }

    /**
     * Any event other than up or cancel, such as down or move, shows the overlay and the original
     * image in img_preview; up or cancel hides them. Returning true consumes the down event, so
     * the button keeps receiving the rest of the gesture.
     */
    private fun onPreviewTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            previewing = false
            findCachedView(R.id.view)!!.visibility = View.INVISIBLE
            (findCachedView(R.id.img_preview) as ImageView).visibility = View.INVISIBLE
        } else {
            previewing = true
            findCachedView(R.id.view)!!.visibility = View.VISIBLE
            (findCachedView(R.id.img_preview) as ImageView).visibility = View.VISIBLE
        }
        return true
    }

    /**
     * Handles results from all three editors. The returned path replaces desFilePath of the
     * checked item, so later edits start from the editor's output and previews show it; the
     * thumbnail is then rebound and the preview refreshed. path!! throws if an OK result carries
     * no "img" extra.
     */
    private fun onCropResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val path = result.data?.getStringExtra("img")
            val index = picAdapter.checkedPosition
            picAdapter.getItem(index).desFilePath = path!!
            picAdapter.notifyItemChanged(index)
            showPreview(index)
        }
    }

    /**
     * Closes this screen only on OK; any other result leaves it open for further changes.
     */
    private fun onFinishResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            finish()
        }
    }

    /**
     * Position 0 opens the picker instead of being selected. For an image, and only when
     * setCheckedPosition returns true, the preview is refreshed and both grids are checked at the
     * item's stored compressIndex and formatIndex, so each image keeps its own settings.
     */
    private fun onPicItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        if (position == 0) {
            pickerMedia.launch(MediaPickerParameter())
        } else {
            if (picAdapter.setCheckedPosition(position)) {
                showPreview(position)
                val item = picAdapter.getItem(position)
                qualityAdapter.setCheckedPosition(item.compressIndex)
                formatTypeAdapter.setCheckedPosition(item.formatIndex)
            }
        }
    }

    /**
     * Switches the bottom panel. rd_edit shows the editing tools, rd_free the free panel and
     * rd_qlt the quality grid; each branch hides the others, sets the heading in tv_type and hides
     * rv_format_type. Any other id changes nothing.
     */
    private fun onTypeChecked(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rd_edit -> {
                (findCachedView(R.id.tv_type) as TextView).text = "图片编辑"
                (findCachedView(R.id.clt_edit) as ConstraintLayout).visibility = View.VISIBLE
                (findCachedView(R.id.rv_qlt) as RecyclerView).visibility = View.GONE
                (findCachedView(R.id.rv_format_type) as RecyclerView).visibility = View.GONE
                (findCachedView(R.id.clt_free) as ConstraintLayout).visibility = View.GONE
            }

            R.id.rd_free -> {
                (findCachedView(R.id.tv_type) as TextView).text = "自由选择"
                (findCachedView(R.id.clt_edit) as ConstraintLayout).visibility = View.GONE
                (findCachedView(R.id.rv_qlt) as RecyclerView).visibility = View.GONE
                (findCachedView(R.id.rv_format_type) as RecyclerView).visibility = View.GONE
                (findCachedView(R.id.clt_free) as ConstraintLayout).visibility = View.VISIBLE
            }

            R.id.rd_qlt -> {
                (findCachedView(R.id.tv_type) as TextView).text = "选择图片质量"
                (findCachedView(R.id.clt_edit) as ConstraintLayout).visibility = View.GONE
                (findCachedView(R.id.rv_qlt) as RecyclerView).visibility = View.VISIBLE
                (findCachedView(R.id.rv_format_type) as RecyclerView).visibility = View.GONE
                (findCachedView(R.id.clt_free) as ConstraintLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Builds the three-column format grid; the position of a format in this list is what models
     * store as formatIndex.
     */
    private fun initFormat() {
        val formats = DateUtil.getFormatList()
        formatTypeAdapter =
            object : BaseCheckPositionAdapter<String, BaseViewHolder>(
                R.layout.item_format_type,
                formats
            ) {
                override fun convert(holder: BaseViewHolder, item: String) {
                    val tv = holder.getView<TextView>(R.id.tv_title)
                    tv.text = item
                    // position comes from the adapter's base class. The row whose adapter position
                    // matches gets the checked background and blue text, and the others get the
                    // grey style.
                    if (position == holder.adapterPosition) {
                        tv.setBackgroundResource(R.drawable.shape_solid_checked)
                        tv.setTextColor(Color.parseColor("#48B0FB"))
                    } else {
                        tv.setBackgroundResource(R.drawable.shape_solid_item)
                        tv.setTextColor(Color.parseColor("#AEAEAE"))
                    }
                }
            }

        formatTypeAdapter.setOnItemClickListener { adapter, view, position ->
            onFormatClick(adapter, view, position)
        }
        (findCachedView(R.id.rv_format_type) as RecyclerView).layoutManager =
            GridLayoutManager(this, 3)
        (findCachedView(R.id.rv_format_type) as RecyclerView).adapter = formatTypeAdapter
    }

    /**
     * Writes the new format index onto the checked image only when setCheckedPosition reports a
     * change.
     */
    private fun onFormatClick(adapter: BaseQuickAdapter<*, *>, view: View, index: Int) {
        if (formatTypeAdapter.setCheckedPosition(index)) {
            val item = picAdapter.getItem(picAdapter.checkedPosition)
            item.formatIndex = index
        }
    }

    private fun initSeekBar() {
        (findCachedView(R.id.mSeekbar) as SeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Setting progress from onQualityClick also fires this callback. The fromUser
                // check keeps that programmatic change from overwriting the preset just applied.
                if (fromUser) {
                    val index = picAdapter.checkedPosition
                    // Quality preset matching the slider position, -1 when none matches
                    val selIndex =
                        when (progress) {
                            // Each match is the preset whose level equals progress + 1: progress 0
                            // gives level 1 (index 2), progress 5 gives level 6 (index 1), and the
                            // slider's max maps to index 0.
                            0 -> 2
                            (findCachedView(R.id.mSeekbar) as SeekBar).max -> 0
                            5 -> 1
                            else -> -1
                        }
                    // compressIndex keeps the matching preset, -1 for none, since reselecting the
                    // image checks that position on the quality list.
                    picAdapter.getItem(index).compressIndex = selIndex
                    // Slider progress p becomes compressNum p + 1; for example, progress 5 gives
                    // 6.
                    picAdapter.getItem(picAdapter.checkedPosition).compressNum = progress + 1
                    qualityAdapter.setCheckedPosition(selIndex)
                    showPreview(index)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }

    /**
     * Builds the preset grid. Its data are the level strings 9, 6 and 1, and titles holds the
     * label for each at the same index.
     */
    private fun initQuality() {
        val titles = arrayListOf("优秀", "良好", "一般")
        val nums = arrayListOf("9", "6", "1")
        qualityAdapter = object : BaseCheckPositionAdapter<String, BaseViewHolder>(
            R.layout.item_quality,
            nums
        ) {
            override fun convert(holder: BaseViewHolder, item: String) {
                // Finds the row index from the item's value, which works because the three values
                // are distinct.
                val index = getItemPosition(item)
                val num = holder.getView<TextView>(R.id.tv_num)
                val title = holder.getView<TextView>(R.id.tv_tile)
                num.text = titles[index]
                title.text = nums[index]
                if (position == holder.adapterPosition) {
                    holder.itemView.setBackgroundResource(R.drawable.shape_solid_checked)
                    num.setTextColor(Color.parseColor("#48B0FB"))
                    title.setTextColor(Color.parseColor("#48B0FB"))
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.shape_solid_item)
                    num.setTextColor(Color.parseColor("#AEAEAE"))
                    title.setTextColor(Color.parseColor("#AEAEAE"))
                }
            }
        }

        qualityAdapter.setOnItemClickListener { adapter, view, position ->
            onQualityClick(nums, adapter, view, position)
        }
        (findCachedView(R.id.rv_qlt) as RecyclerView).layoutManager =
            GridLayoutManager(this, 3)
        (findCachedView(R.id.rv_qlt) as RecyclerView).adapter = qualityAdapter
    }

    /**
     * Applies a preset to the checked image. compressIndex records the preset and compressNum its
     * level, and the slider moves to the level minus 1; for example, "6" puts it at 5.
     */
    private fun onQualityClick(
        nums: ArrayList<String>,
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        index: Int
    ) {
        if (qualityAdapter.setCheckedPosition(index)) {
            picAdapter.getItem(picAdapter.checkedPosition).compressIndex = index
            val qlt = nums[index].toInt()
            picAdapter.getItem(picAdapter.checkedPosition).compressNum = qlt
            (findCachedView(R.id.mSeekbar) as SeekBar).progress = qlt - 1
            showPreview(picAdapter.checkedPosition)
        }
    }

    /**
     * super runs first. Posting to topBar then defers startCompress until the current UI callback
     * has returned.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        (findCachedView(R.id.topBar) as QMUITopBarLayout).post { startCompress() }
    }

    /**
     * Wires the top bar and registers the three result launchers. It then builds the image list
     * and checks its first image before creating the quality and format grids.
     */
    override fun init() {
        val topBar = findCachedView(R.id.topBar) as QMUITopBarLayout
        topBar.addLeftBackImageButton().setOnClickListener { this.finishActivity(it) }
        topBar.setTitle("图片压缩")
        // This top-bar button is the save action, which starts compression through onSaveClick.
        val btn: ImageButton = topBar.addRightImageButton(R.mipmap.ic_save, R.id.topbar_right_confirm)
        btn.scaleType = ImageView.ScaleType.CENTER_INSIDE
        btn.setOnClickListener { this.onSaveClick(it) }

        pickerMedia =
            registerForActivityResult(MediaPickerContract()) { this.onMediaPicked(it) }

        (findCachedView(R.id.ib_preview) as QMUIAlphaImageButton).setOnTouchListener { v, event ->
            this.onPreviewTouch(v, event)
        }
        cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            this.onCropResult(it)
        }

        compressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            this.onFinishResult(it)
        }
        (findCachedView(R.id.rv_pics) as RecyclerView).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Images handed over by the launching screen under "data"; the extra may be absent or
        // empty.
        val data = intent.getParcelableArrayListExtra<MediaModel>("data")
        picAdapter = object : BaseCheckPositionAdapter<CompressModel, BaseViewHolder>(
            R.layout.item_pic
        ) {
            // Row 0 draws the add icon. Other rows load the edited file when desFilePath is set,
            // else the original.
            override fun convert(holder: BaseViewHolder, item: CompressModel) {
                val index = getItemPosition(item)
                val imgPic = holder.getView<QMUIRadiusImageView2>(R.id.img_pic)
                if (index == 0) {
                    imgPic.setImageResource(R.mipmap.add_pic)
                } else if (item.desFilePath.isNullOrEmpty()) {
                    Glide.with(this@CompressPicActivity).load(item.filePath).centerCrop()
                        .into(imgPic)
                } else {
                    Glide.with(this@CompressPicActivity).load(item.desFilePath).centerCrop()
                        .into(imgPic)
                }
            }
        }
        (findCachedView(R.id.rv_pics) as RecyclerView).adapter = picAdapter
        picAdapter.setOnItemClickListener { adapter, view, position ->
            onPicItemClick(adapter, view, position)
        }

        val datas = arrayListOf<CompressModel>()
        // Adds the placeholder first so real images start at index 1, as startCompress and
        // onPicItemClick expect.
        datas.add(CompressModel())
        if (!data.isNullOrEmpty()) {
            data.forEach {
                val model = CompressModel()
                model.filePath = it.path
                model.compressNum = 9
                datas.add(model)
            }
        }
        picAdapter.setNewInstance(datas)
        // Checks and previews the first real image.
        picAdapter.setCheckedPosition(1)
        showPreview(1)

        (findCachedView(R.id.rg_type) as RadioGroup).setOnCheckedChangeListener { group, checkedId ->
            this.onTypeChecked(group, checkedId)
        }
        // showPreview needs only picAdapter, but item clicks use both grids, so they are built
        // here before any user input arrives.
        initQuality()
        initFormat()
        initSeekBar()

        (findCachedView(R.id.ib_crop) as QMUIAlphaImageButton).setOnClickListener(this)
        (findCachedView(R.id.ib_rotate) as QMUIAlphaImageButton).setOnClickListener(this)
        (findCachedView(R.id.ib_adjust) as QMUIAlphaImageButton).setOnClickListener(this)
    }

    /**
     * Resolves the checked image's current path, preferring the edited one, and sends it as "img"
     * to the editor for the clicked button. All three editors launch through cropLauncher, so
     * their results reach onCropResult and chain: rotating after cropping starts from the cropped
     * file.
     */
    override fun onClick(v: View?) {
        val path = picAdapter.getCheckedItem()?.let { model ->
            if (model.desFilePath.isNullOrEmpty()) model.filePath else model.desFilePath
        }
        if (v === (findCachedView(R.id.ib_crop) as QMUIAlphaImageButton)) {
            val intent = Intent(this, CropActivity::class.java)
            intent.putExtra("img", path)
            cropLauncher.launch(intent)
        } else if (v === (findCachedView(R.id.ib_rotate) as QMUIAlphaImageButton)) {
            val intent = Intent(
                this,
                RotateActivity::class.java
            )
            intent.putExtra("img", path)
            cropLauncher.launch(intent)
        } else if (v === (findCachedView(R.id.ib_adjust) as QMUIAlphaImageButton)) {
            val intent = Intent(
                this,
                AdjustActivity::class.java
            )
            intent.putExtra("img", path)
            cropLauncher.launch(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_compress
    }

}
