/*
 * Lets the user pick images and a target format for each, then hands the list to
 * CompressResultActivity for conversion once an ad has closed. The picture strip's adapter keeps
 * an add placeholder at index 0 that opens the media picker. Real pictures start at index 1, and
 * each one carries its own formatIndex. Selecting a picture moves the format grid's check to that
 * picture's formatIndex, and selecting a format writes it back into the checked picture. The top
 * bar button shows an ad, adCloseCallBack then runs launchCompress, and a RESULT_OK reply closes
 * this screen.
 */
package com.velnevia.pic.edit.activity

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.MediaPickerResult
import com.doris.media.picker.result.contract.MediaPickerContract
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.BaseCheckPositionAdapter
import com.velnevia.pic.edit.entity.CompressModel
import com.velnevia.pic.edit.util.DateUtil
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * 图片格式转换
 */
class TransformPicActivity : AdActivity(), View.OnClickListener {
    /**
     * Registered in init. Each successful pick appends one CompressModel to the end of the strip,
     * after any pictures already there.
     */
    private lateinit var pickerMedia: ActivityResultLauncher<MediaPickerParameter>
    private lateinit var formatTypeAdapter: BaseCheckPositionAdapter<String, BaseViewHolder>
    /**
     * Holds the add placeholder at index 0 followed by one CompressModel per picture. Its checked
     * position names the picture whose format the grid edits.
     */
    private lateinit var picAdapter: BaseCheckPositionAdapter<CompressModel, BaseViewHolder>

    /**
     * Opens CompressResultActivity. A RESULT_OK reply finishes this activity as well.
     */
    private lateinit var compressLauncher: ActivityResultLauncher<Intent>

    // Whether a converted image may be shown in the preview
    var previewing = false
        private set

    override fun getLayoutId(): Int {
        return R.layout.activity_edit
    }

    /**
     * Builds the format grid from DateUtil.getFormatList(). An item's index in that list is what
     * CompressModel.formatIndex stores, and launchCompress turns that index back into a format
     * string.
     */
    private fun initFormatAdapter() {
        formatTypeAdapter = object : BaseCheckPositionAdapter<String, BaseViewHolder>(
            R.layout.item_format,
            DateUtil.getFormatList()
        ) {
            override fun convert(holder: BaseViewHolder, item: String) {
                val tv = holder.getView<TextView>(R.id.tv_format_type)
                tv.text = item
                // Highlights the row whose adapter position equals the adapter's position value,
                // so only the checked format is drawn in blue.
                if (position == holder.adapterPosition) {
                    tv.setBackgroundResource(R.drawable.shape_compress_selected_bg)
                    tv.setTextColor(Color.parseColor("#48B0FB"))
                } else {
                    tv.setBackgroundResource(R.drawable.shape_compress_bg)
                    tv.setTextColor(Color.parseColor("#AEAEAE"))
                }
            }

        }
        // Only when setCheckedPosition accepts the change is the new index copied into the picture
        // the strip has checked, which keeps the two adapters in step.
        formatTypeAdapter.setOnItemClickListener { _, _, position ->
            if (formatTypeAdapter.setCheckedPosition(position)) {
                picAdapter.getItem(picAdapter.checkedPosition).formatIndex = position
            }
        }

        findViewById<RecyclerView>(R.id.rv_format_type).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.rv_format_type).adapter = formatTypeAdapter
    }

    /**
     * Conversion starts only after the ad shown by the top bar button closes. post queues
     * launchCompress on the main thread so that it runs after the current callback returns.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            launchCompress()
        }
    }

    /**
     * Fewer than two entries means only the placeholder is present, so a toast is shown instead.
     * Otherwise each entry from index 1 gets a resultFormat looked up from its formatIndex. For
     * example, with [placeholder, A, B] and A.formatIndex = 1, A is sent with item 1 of the format
     * list, and B gets the item at its own index.
     */
    private fun launchCompress() {
        val intent = Intent(this, CompressResultActivity::class.java)
        val compressModels = picAdapter.data
        if(compressModels.size<2){
            Toast.makeText(this,"请选择图片",Toast.LENGTH_SHORT).show()
            return
        }
        val newModels = ArrayList<CompressModel>()
        for (index in 1 until compressModels.size){
            val model = compressModels[index]
            model.resultFormat = formatTypeAdapter.getItem(model.formatIndex)
            newModels.add(model)
        }
        intent.putParcelableArrayListExtra("data", newModels)
        intent.putExtra("to_trans", true)
        compressLauncher.launch(intent)
    }


    /**
     * Reuses the editing layout by hiding the unrelated panels and showing the format grid. Both
     * launchers are registered here, before any click can use them. picAdapter is created before
     * initFormatAdapter, whose click handler reads it.
     */
    override fun init() {

        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("图片格式转换")
        findViewById<ConstraintLayout>(R.id.cl1).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clt_edit).visibility = View.GONE
        findViewById<View>(R.id.view_line).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.cl_tab).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rv_format_type).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_type).text = "选择图片格式"
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("转换", R.id.topbar_right_button)
            .setOnClickListener {
                showAd()
            }
        pickerMedia =
            registerForActivityResult(MediaPickerContract()) { result: MediaPickerResult ->
                if (result.isPicker) {
                    //添加图片
                    val compressModel = CompressModel()
                    // compressNum is set to 9, matching the pictures passed in through the intent.
                    compressModel.compressNum = 9
                    compressModel.filePath = result.firstPath
                    picAdapter.addData(compressModel)
                }
            }
        findViewById<QMUIAlphaImageButton>(R.id.ib_preview).visibility = View.INVISIBLE

        compressLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == RESULT_OK) {
                    finish()
                }
            }
        findViewById<RecyclerView>(R.id.rv_pics).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Pictures preselected by the caller. This may be null or empty, in which case the strip
        // holds only the placeholder.
        val data = intent.getParcelableArrayListExtra<MediaModel>("data")
        picAdapter = object : BaseCheckPositionAdapter<CompressModel, BaseViewHolder>(R.layout.item_compress_pic) {
                override fun convert(helper: BaseViewHolder, item: CompressModel) {
                    // Index 0 is drawn as the add icon. Other entries show the converted file when
                    // desFilePath is set, and the source file otherwise.
                    val position = getItemPosition(item)
                    val ivPic = helper.getView<QMUIRadiusImageView2>(R.id.iv_pic)
                    if (position == 0) {
                        ivPic.setImageResource(R.mipmap.ic_add)
                    } else {
                        if (item.desFilePath.isNullOrEmpty())
                            Glide.with(this@TransformPicActivity).load(item.filePath)
                                .centerCrop().into(ivPic)
                        else
                            Glide.with(this@TransformPicActivity).load(item.desFilePath)
                                .centerCrop().into(ivPic)
                    }

                }

            }
        findViewById<RecyclerView>(R.id.rv_pics).adapter = picAdapter
        // Tapping index 0 opens the picker and never checks the placeholder. Tapping a picture
        // checks it, moves the format grid to its formatIndex and shows the picture in img_show.
        picAdapter.setOnItemClickListener { _, _, position ->
            if (position == 0) {
                pickerMedia.launch(MediaPickerParameter())
            } else {
                if (picAdapter.setCheckedPosition(position)) {
                    val item = picAdapter.getItem(position)
                    formatTypeAdapter.setCheckedPosition(item.formatIndex)
                    if (item.desFilePath.isNullOrEmpty())
                        Glide.with(this).load(item.filePath)
                            .into(findViewById<ImageView>(R.id.img_show))
                    else
                        Glide.with(this).load(item.desFilePath)
                            .into(findViewById<ImageView>(R.id.img_show))
                }


            }

        }
        // The placeholder goes first, so real pictures begin at index 1, as launchCompress and the
        // click handler expect.
        val compressModelList = ArrayList<CompressModel>()
        compressModelList.add(CompressModel())
        if (!data.isNullOrEmpty()) {
            for (mediaModel in data) {
                val compressModel = CompressModel()
                compressModel.filePath = mediaModel.path
                compressModel.compressNum = 9
                compressModelList.add(compressModel)
            }
        }
        picAdapter.setNewData(compressModelList)
        // Checks the first real picture. With no entry in data index 1 does not exist: the call
        // is refused and nothing is previewed below.
        picAdapter.setCheckedPosition(1)
        // Runs after picAdapter is assigned, because the grid's click handler writes into the
        // checked picture.
        initFormatAdapter()

        findViewById<QMUIAlphaImageButton>(R.id.ib_crop).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_rotate).setOnClickListener(this)
        findViewById<QMUIAlphaImageButton>(R.id.ib_adjust).setOnClickListener(this)
        // With no pictures passed in there is nothing to preview until one is added.
        picAdapter.getItemOrNull(1)?.let { item ->
            Glide.with(this).load(item.filePath)
                .into(findViewById<ImageView>(R.id.img_show))
        }
    }

    override fun onClick(v: View?) {

    }


}
