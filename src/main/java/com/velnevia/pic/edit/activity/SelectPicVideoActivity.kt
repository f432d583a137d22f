/*
 * A picker screen that loads the device's images, videos or audio into a four-column grid and
 * returns the chosen MediaModel items to the caller as a parcelable list under "data". Intent
 * extras set it up: "data_type" chooses the media kind, "count" sets the selection limit, "name"
 * fills a label and "DATA" pre-selects items. The grid adapter reports each change of selection
 * through its listener, which copies the list into the horizontal strip adapter. Deleting from the
 * strip pushes the shortened list back into the grid, so the two adapters stay in step. init runs
 * initView before bindListeners.
 */
package com.velnevia.pic.edit.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.utils.MediaUtils
import com.doris.media.picker.utils.permission.PermissionUtils
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.SelectFileAdapter
import com.velnevia.pic.edit.adapter.SelectListAdapter
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class SelectPicVideoActivity : AdActivity() {
    /**
     * Value 3 means audio; any value other than 2 or 3 is handled as images in every branch below.
     */
    private var dataType = 1 //1图片, 2视频
    /**
     * Passed to the grid adapter as its selection limit, and also gates the limit hint and the
     * selected strip, so a limit of 1 hides both.
     */
    private var count = 1 //默认
    private lateinit var emptyView: View
    private val fileAdapter = SelectFileAdapter()
    private val listAdapter = SelectListAdapter()

    private fun initView() {
        dataType = intent.getIntExtra("data_type", 1)
        count = intent.getIntExtra("count", 1)
        val name = intent.getStringExtra("name")
        findViewById<TextView>(R.id.iv_text_select).text = name
        if (dataType == 2) {
            findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("视频")
        } else if (dataType == 3) {
            findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("音频")
        } else {
            findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("图片")
            if (count > 1) {
                // Only image mode shows the limit hint, and only when more than one item may be
                // picked; for example count 9 shows the limit and count 1 hides the view.
                findViewById<TextView>(R.id.tv_num_info).text = "最多" + count + "张哦！"
            } else {
                findViewById<TextView>(R.id.tv_num_info).visibility = View.GONE
            }
        }
        //返回
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }
        val imageButton = findViewById<QMUITopBarLayout>(R.id.topBar).addRightImageButton(R.mipmap.ic_select_confirm, R.id.topbar_right_confirm)
        imageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageButton.setOnClickListener {
            // The result is whatever the strip adapter holds at this moment, and bindListeners
            // keeps that list matched to the grid's selection.
            val listData = listAdapter.data as ArrayList<MediaModel>
            if (listData.size <= 0) {
                Toast.makeText(mContext, "请选择文件", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //返回选择结果
            val intent = Intent()
            // Results go out under lowercase "data", while the pre-selection below is read from
            // uppercase "DATA".
            intent.putParcelableArrayListExtra("data", listData)
            setResult(RESULT_OK, intent)
            finish()
        }
        //空状态
        emptyView = LayoutInflater.from(mContext).inflate(R.layout.view_empty, null)

        findViewById<RecyclerView>(R.id.recycler_list_file).layoutManager = GridLayoutManager(mActivity, 4)
        findViewById<RecyclerView>(R.id.recycler_list_file).adapter = fileAdapter

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.iv_select_pic_list).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.iv_select_pic_list).adapter = listAdapter

        // Outside the click lambda, intent here is the activity's launch intent, not the local
        // result intent declared above.
        val previousSelection = intent.getParcelableArrayListExtra<MediaModel>("DATA")
        // 第一项不作为已选数据
        previousSelection?.removeAt(0)
        if (previousSelection != null) {
            fileAdapter.setSelectedItems(previousSelection)
        }
        // Only MANAGE_EXTERNAL_STORAGE is checked; when it is missing, nothing loads until the
        // user taps the empty view and the grant callback repeats the same type switch.
        if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            //加载全部
            if (dataType == 2) {
                loadVideo()
            } else if (dataType == 3) {
                loadAudio()
            } else {
                loadImage()
            }
        } else {
            fileAdapter.setEmptyView(emptyView)
            emptyView.setOnClickListener {
                PermissionUtils.requestPermission(this@SelectPicVideoActivity, "用于获取手机图片/视频/音频以便选择操作", object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        if (dataType == 2) {
                            loadVideo()
                        } else if (dataType == 3) {
                            loadAudio()
                        } else {
                            loadImage()
                        }
                    }
                }, Permission.MANAGE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * 音频
     */
    private fun loadAudio() {
        showLoading("加载中...")
        // Each loader shows a spinner, then in the callback replaces the grid's contents and sets
        // the empty view, so an empty result shows the placeholder.
        MediaUtils.loadAudio(this) { audio ->
            hideLoading()
            fileAdapter.setNewInstance(audio)
            fileAdapter.setEmptyView(emptyView)
        }
    }

    /**
     * 相册
     */
    private fun loadImage() {
        showLoading("加载中...")
        MediaUtils.loadImage(this) { images ->
            hideLoading()
            fileAdapter.setNewInstance(images)
            fileAdapter.setEmptyView(emptyView)
        }
    }

    /**
     * 视频
     */
    private fun loadVideo() {
        showLoading("加载中...")
        MediaUtils.loadVideo(this) { videos ->
            hideLoading()
            fileAdapter.setNewInstance(videos)
            fileAdapter.setEmptyView(emptyView)
        }
    }

    private fun bindListeners() {
        fileAdapter.setListener {
            //选择数据回调
            if (it.size > 0 && count > 1) {
                findViewById<ConstraintLayout>(R.id.layout_sel_data).visibility = View.VISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.layout_sel_data).visibility = View.GONE
            }
            findViewById<TextView>(R.id.iv_text_select_num).text = it.size.toString()

            listAdapter.setList(it)
            listAdapter.notifyDataSetChanged()
        }
        // Limit and media type come from the extras read in initView, which is why this method
        // runs after it.
        fileAdapter.setMaxSelection(count)
        fileAdapter.setMediaType(dataType)
        fileAdapter.addChildClickViewIds(R.id.iv_image_select)
        // In video mode a tap returns that single item at once without using the confirm button;
        // in other modes this listener does nothing.
        fileAdapter.setOnItemClickListener { adapter, view, position ->
            //数据列表item回调
            if (dataType == 2) {
                val intent = Intent()
                val data = ArrayList<MediaModel>()
                data.add(fileAdapter.getItem(position))
                intent.putParcelableArrayListExtra("data", data)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        listAdapter.addChildClickViewIds(R.id.iv_delete_select)
        listAdapter.setOnItemChildClickListener { adapter, view, position ->  //选择列表删除item回调
            if (view.id == R.id.iv_delete_select) {
                // The row is removed from the strip's own list, and that same list is then handed
                // to the grid as its selected items, so the grid's marks match. Unlike the grid
                // listener, the visibility check here does not look at count.
                val listData = adapter.data as ArrayList<MediaModel>
                listData.removeAt(position)
                listAdapter.setList(listData)
                listAdapter.notifyDataSetChanged()

                fileAdapter.setSelectedItems(listData)
                fileAdapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.iv_text_select_num).text = listData.size.toString()
                if (listData.size > 0) {
                    findViewById<ConstraintLayout>(R.id.layout_sel_data).visibility = View.VISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.layout_sel_data).visibility = View.GONE
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_pic_video
    }

    /**
     * initView reads the extras and attaches the adapters; bindListeners then sets up the grid
     * adapter from those values.
     */
    override fun init() {
        initView()
        bindListeners()
    }
}
