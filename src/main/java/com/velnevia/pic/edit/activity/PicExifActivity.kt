/*
 * Shows the EXIF details of one image whose path arrives as the "data" intent extra, lets the user
 * edit them row by row, and writes them back, renaming the file first when the name row changed.
 * init reads the path, shows the file's modified time and a preview, loads a PictureInfo through
 * ExifHelper and hands a row list to ExifAdapter via bindPictureInfo. The save button goes through
 * adCloseCallBack to renameImage, which may rename the file and then calls saveExif. saveExif
 * reads rows by fixed index, so the row order built in bindPictureInfo must stay in step with it.
 */
package com.velnevia.pic.edit.activity

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.doris.media.picker.utils.MediaUtils
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.ExifAdapter
import com.velnevia.pic.edit.entity.ExifModel
import com.velnevia.pic.edit.entity.PictureInfo
import com.velnevia.pic.edit.util.DateUtil
import com.velnevia.pic.edit.util.ExifHelper
import com.velnevia.pic.edit.util.LocationUtils
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.io.File
import java.util.Locale

class PicExifActivity : AdActivity() {
    private lateinit var mAdapter: ExifAdapter
    /**
     * Loaded once in init from the file; updateLocation writes geocoded coordinates into it, while
     * saveExif builds its own separate PictureInfo for writing.
     */
    private lateinit var pictureInfo: PictureInfo
    /**
     * Path as received, used for the preview, for the name comparison in renameImage and as the
     * save target when the name is unchanged.
     */
    private var imgPath: String = ""

    override fun init() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("EXIF信息查看")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftImageButton(R.mipmap.ic_exif_back, R.id.topbar_left_back)
            .setOnClickListener { finish() }

        val path = intent.getStringExtra("data")
        // A missing or empty path closes the screen before any lateinit field is set, so nothing
        // below runs without a path.
        if (path.isNullOrEmpty()) { finish(); return }
        imgPath = path.toString()

        val imgFile = File(imgPath)
        val lastModified = imgFile.lastModified()
        val time = DateUtil.formatDate(lastModified)
        findViewById<TextView>(R.id.tv_time).text = time

        Glide.with(this)
            .load(imgPath)
            .into(findViewById<ImageView>(R.id.show_img))

        // Must be loaded before the list is bound and before any click can reach
        // checkNameAvailable or renameImage, which read its path and format.
        pictureInfo = ExifHelper.getPictureInfo(imgPath)


        findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(R.mipmap.ic_exif_save, R.id.topbar_right_confirm)
            .setOnClickListener {
                DateUtil.recordUsage(this, 1);
                // Saving goes through adCloseCallBack rather than calling renameImage directly.
                adCloseCallBack()
            }




        findViewById<RecyclerView>(R.id.rv_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mAdapter = ExifAdapter();

        // Keeps at most one row in edit mode. Tapping a row that is not editing opens it and
        // closes every other row. Tapping the editing row closes it, except that the name row at
        // index 0 stays open while checkNameAvailable finds a file with that name already in the
        // folder.
        mAdapter.setListener { position ->
            val showEdit = mAdapter.getModel(position).isShowEdit
            if (showEdit) {
                if (position == 0) {
                    val name = mAdapter.getModel(position).name
                    if (checkNameAvailable(name)) {
                        mAdapter.getModel(position).isShowEdit = !showEdit;
                        mAdapter.notifyItemChanged(position)
                    }
                } else {
                    mAdapter.getModel(position).isShowEdit = !showEdit;
                    mAdapter.notifyItemChanged(position)
                }
            } else {
                val size = mAdapter.getModels().size
                for (i in 0 until size) {
                    if (i == position) {
                        mAdapter.getModel(position).isShowEdit = true
                        mAdapter.notifyDataSetChanged()
                    } else {
                        mAdapter.getModel(i).isShowEdit = false
                        mAdapter.notifyItemChanged(i)
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_list).adapter = mAdapter;
        bindPictureInfo()
    }

    /**
     * Row 0 is always the name. Row 1 is the location only when an address is found for the stored
     * coordinates; otherwise the ten camera rows start at index 1 instead of 2, giving 11 rows
     * instead of 12.
     */
    private fun bindPictureInfo() {
        findViewById<TextView>(R.id.tv_file_size).text = pictureInfo.sizeInfo
        findViewById<TextView>(R.id.tv_length).text = pictureInfo.length
        findViewById<TextView>(R.id.tv_format).text = pictureInfo.format
        findViewById<TextView>(R.id.tv_format).text = pictureInfo.format
        findViewById<TextView>(R.id.tv_name).text = pictureInfo.name
        val list = ArrayList<ExifModel>()
        val name = pictureInfo.name
        list.add(ExifModel("图像名称", name))

        val latitude = pictureInfo.latitude
        val longitude = pictureInfo.longitude
        // An IllegalArgumentException from the address lookup is only printed, and the location
        // row is left out.
        try {
            val address = LocationUtils.instance
                ?.getAddress(latitude, longitude)
            if (!TextUtils.isEmpty(address)) {
                pictureInfo.address = address
                list.add(
                    ExifModel(
                        "位置信息", pictureInfo.address,
                        true, "", "", ""
                    )
                )
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        list.add(ExifModel("镜头型号", pictureInfo.camaraType))
        list.add(ExifModel("镜头信息", pictureInfo.camaraInfo))
        list.add(ExifModel("快门速度", pictureInfo.speed))
        list.add(ExifModel("光圈值", pictureInfo.apertureValue))
        list.add(ExifModel("亮度值", pictureInfo.light))
        list.add(ExifModel("曝光模式", pictureInfo.lightModel))

        list.add(ExifModel("曝光程序", pictureInfo.exposureProgram))
        list.add(ExifModel("曝光时间", pictureInfo.lightTime))
        list.add(ExifModel("闪光灯", pictureInfo.isLightOn))
        list.add(ExifModel("焦距", pictureInfo.focalLength))
        mAdapter.setModels(list);
        mAdapter.notifyDataSetChanged()
    }


    /**
     * Geocodes the edited address. When a result comes back, it stores the coordinates in both the
     * activity's pictureInfo and row 1, keeping them as strings on the row. An empty address or a
     * null result changes nothing.
     */
    private fun updateLocation(address: String) {
        if (TextUtils.isEmpty(address)) {
            return
        }
        val latLng = LocationUtils.instance
            ?.geocodeAddress(address)
        if (latLng != null) {
            val lat = latLng.latitude
            val lng = latLng.longitude
            pictureInfo.latitude = lat
            pictureInfo.longitude = lng
            // Row 1 is taken to be the location row here; saveExif calls this with the value of
            // row 1.
            mAdapter.models[1].latitude = lat.toString()
            mAdapter.models[1].longitude = lng.toString()
            mAdapter.models[1].value = address
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun saveExif(imagePath: String) {
        // Without the address row a blank one is put into a copy, so the location stays at index 1
        // and the camera fields at 2 to 11.
        val listData = if (mAdapter.models[1].isLocation) mAdapter.models else mAdapter.models.toMutableList().apply { add(1, ExifModel("位置信息", "")) }
        // This local shadows the field, so only the location and the ten camera values set below
        // are passed to writeExif. Other properties keep whatever a new PictureInfo holds.
        var pictureInfo = PictureInfo()
        val value = listData[1].value
        // Runs before latitude and longitude are read so an edited address contributes freshly
        // geocoded coordinates. When listData is the live list, updateLocation has just rewritten
        // the coordinate strings on listData[1], and those are what get parsed below.
        updateLocation(value)
        val latitude = listData[1].latitude
        val longitude = listData[1].longitude
        // Empty coordinate strings leave the new PictureInfo's defaults in place.
        if (!latitude.isNullOrEmpty()) {
            pictureInfo.latitude = (latitude.toDouble())
        }
        if (!longitude.isNullOrEmpty()) {
            pictureInfo.longitude = (longitude.toDouble())
        }
        pictureInfo.camaraType = (listData[2].value)
        pictureInfo.camaraInfo = (listData[3].value)
        pictureInfo.speed = (listData[4].value)
        pictureInfo.apertureValue = (listData[5].value)
        pictureInfo.light = (listData[6].value)
        pictureInfo.lightModel = (listData[7].value)
        pictureInfo.exposureProgram = (listData[8].value)
        pictureInfo.lightTime = (listData[9].value)
        pictureInfo.isLightOn = (listData[10].value)
        pictureInfo.focalLength = (listData[11].value)
        // Success closes the screen. Failure only shows a toast and keeps the edits in the list so
        // the user can try again.
        if (ExifHelper.writeExif(mActivity, imagePath, pictureInfo)) {
            Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            Toast.makeText(
                this,
                "修改失败，请稍后再试",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds the target path in the image's folder, adding the lowercased format as the extension
     * unless the name already ends with it. Example: with format PNG, both cat and cat.png give
     * folder/cat.png, while cat.PNG gives folder/cat.PNG.png because endsWith is case-sensitive.
     * Returns false with a toast when that file exists.
     */
    private fun checkNameAvailable(name: String): Boolean {
        val picPath = pictureInfo.picPath
        var path = File(picPath).parent
        var extension = pictureInfo.format
        extension = extension.lowercase(Locale.getDefault())
        var newPath =
            if (name.endsWith(".$extension")) "$path/$name" else "$path/$name.$extension"
        if (File(newPath).exists()) {
            Toast.makeText(this, "已存在相同的图片名称", Toast.LENGTH_SHORT).show()
            return false;
        }
        return true
    }

    /**
     * Compares row 0 against the last path segment of imgPath, extension included, so an unchanged
     * full file name skips renaming and saves in place. An empty name only shows a toast, and a
     * taken name stops before any file is touched.
     */
    private fun renameImage() {
        val nowName = mAdapter.models[0].value
        val name = imgPath.subSequence(imgPath.lastIndexOf("/") + 1, imgPath.length)

        if (nowName == "") {
            Toast.makeText(this, "请输入图像名称~", Toast.LENGTH_SHORT).show()
        } else {
            if (nowName != name) {
                val checkNameAvailable = checkNameAvailable(nowName)
                if (!checkNameAvailable) {
                    return
                }
                val picPath = pictureInfo.picPath
                var path = File(picPath).parent
                var extension = pictureInfo.format;
                extension = extension.lowercase(Locale.getDefault())
                var newPath =
                    if (nowName.endsWith(".$extension")) "$path/$nowName" else "$path/$nowName.$extension"
                val originFile = File(picPath)
                val newFile = File(newPath)
                // EXIF is written only when the rename succeeds, and it goes to the new path
                // because the old file no longer exists. A failed rename says so and saves nothing.
                val renameTo = originFile.renameTo(newFile)
                if (renameTo) {
                    // Reports the old and new paths through MediaUtils before EXIF is written to
                    // the new file.
                    MediaUtils.notifyFileRenamed(mActivity, picPath, newPath)
                    saveExif(newPath)
                } else {
                    Toast.makeText(this, "修改失败，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            } else {
                saveExif(imgPath)
            }
        }
    }

    /**
     * The save button calls this directly. renameImage is posted to the top bar's queue, so it
     * runs after the base class's handling and the current click have returned.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            renameImage()
        }
    }

    /**
     * The layout must provide every view id looked up in init and bindPictureInfo; a missing one
     * fails when its text or adapter is set.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_pic_exif
    }

    /**
     * Only defers to the base class; this activity releases no state of its own here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

}
