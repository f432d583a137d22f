/*
 * Shows the private albums as a three-column grid of FolderModel rows stored with LitePal,
 * counting each album's media from a folder under the app's album path. loadAlbums puts a blank
 * entry at index 0, which serves as the create tile. Tapping tile 0 or 1 first shows an ad, and
 * adCloseCallBack then acts on the stored position. Other tiles open AlbumListActivity, and a
 * RESULT_OK from it reloads the grid. Edit mode adds checkboxes and a bottom bar for select-all
 * and delete, and database reads run on worker threads before being handed back to the UI thread.
 */
package com.velnevia.pic.edit.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doris.media.picker.utils.permission.PermissionUtils
import com.velnevia.pic.edit.App
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.ad.AdActivity
import com.velnevia.pic.edit.adapter.AlbumTypeAdapter
import com.velnevia.pic.edit.entity.FolderModel
import com.velnevia.pic.edit.util.FileSizeFormatter
import com.velnevia.pic.edit.view.InputDialog
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.litepal.LitePal
import java.io.File
import kotlin.concurrent.thread

class AlbumTypeActivity : AdActivity() {

    /**
     * Edit-mode flag flipped only by toggleEdit, which keeps adapter.showCheckBox equal to it.
     */
    private var edit = false

    private var topRightImgBtn: QMUIAlphaImageButton? = null
    private lateinit var adapter: AlbumTypeAdapter
    /**
     * Tile tapped before an ad is shown, or -1 when no ad-driven action is pending.
     */
    private var pos = -1
    private lateinit var launcher: ActivityResultLauncher<Intent>
    override fun getLayoutId(): Int {
        return R.layout.activity_album_type
    }

    override fun init() {
        val topBar = findViewById<QMUITopBarLayout>(R.id.topBar)
        topBar.setTitle("隐私相册")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        topRightImgBtn = topBar.addRightImageButton(R.mipmap.ic_edit, R.id.topbar_right_confirm)
        topRightImgBtn?.scaleType=ImageView.ScaleType.CENTER_INSIDE
        topRightImgBtn?.setOnClickListener {
            toggleEdit()
        }
        // Registered in init, before any click can launch it; the grid reloads only when the album
        // screen returns RESULT_OK.
        launcher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    loadAlbums()
                }
            }

        adapter = AlbumTypeAdapter()
        adapter.setOnItemClickListener { _, _, position ->
            if(adapter.showCheckBox){
                // In edit mode only tiles above index 1 toggle on tap, so the create tile and the
                // first album can't be checked this way.
                if(position>1){
                    val item = adapter.getItem(position)
                    item.isChecked = !adapter.getItem(position).isChecked
                    adapter.notifyItemChanged(position)
                }
            }else{
                // The chosen position is kept for adCloseCallBack, which acts on tiles 0 and 1 after
                // showAd().
                pos = position
                if (position == 0||position==1) {
                    showAd()
                } else {
                    val intent = Intent(mContext, AlbumListActivity::class.java)
                    intent.putExtra("data", adapter.getItem(position))
                    launcher.launch(intent)
                }
            }

        }
        findViewById<RecyclerView>(R.id.rv_album).layoutManager = GridLayoutManager(mContext, 3)
        findViewById<RecyclerView>(R.id.rv_album).adapter = adapter
//动态申请权限
        PermissionUtils.requestPermission(
            this,
            "用于查看存在手机的隐私相册",
            object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                loadAlbums()
                }
            },
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
        findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).setOnClickListener {
            // Toggles the select-all state and forces checkboxes on, then gives every entry in
            // adapter.data, the first two tiles included, the same checked state.
            findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).isSelected =!findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).isSelected
            adapter.showCheckBox = true
            if(findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).isSelected){
                for (model in adapter.data) {
                    model.isChecked = true
                }
                findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).setCompoundDrawables(getDrawableWithBounds(R.mipmap.ic_item_checked),null,null, null)
            }else{
                for (model in adapter.data) {
                    model.isChecked = false
                }
                findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).setCompoundDrawables(getDrawableWithBounds(R.mipmap.ic_item_unchecked),null,null, null)
            }
            adapter.notifyDataSetChanged()
        }
        findViewById<QMUIAlphaTextView>(R.id.qib_delete).setOnClickListener {
            // Collects the checked models; with none checked a toast is shown and the dialog is
            // never opened.
            val delItems = arrayListOf<FolderModel>()

            for (model in adapter.data) {
                if(model.isChecked){
                    delItems.add(model)
                }
            }
            if(delItems.size==0){
                Toast.makeText(this, "请选择需要删除的相册~", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            QMUIDialog.MessageDialogBuilder(mContext).apply {
                setMessage("是否要删除选择的相册？")
                addAction("取消") { dialog, _ -> dialog.dismiss() }
                addAction("确定") { dialog, _ ->
                    dialog.dismiss()
                    // Each checked album's row is deleted, then every entry listed in its folder
                    // is deleted by its full path.
                    for (delItem in delItems) {
                        delItem.delete()
                        // For an album root R and album name Trip this gives R/Trip. File.list
                        // returns null when that folder is missing, and then only the database row
                        // goes.
                        val path = App.getContext().getAlbumPath() + "/" + delItem.name
                        val list = File(path).list()
                        if(list!=null){
                            for (s in list) {
                                FileSizeFormatter.deleteFile("$path/$s")
                            }
                        }
                    }
                    // Deletion runs on the UI thread inside the dialog action, and the reload
                    // afterwards rebuilds the grid from the database.
                    loadAlbums()
                }
            }.show()
        }
    }

    /**
     * Flips edit mode and syncs the adapter's checkbox flag, the top-right icon and the bottom
     * bar's visibility; leaving edit mode also clears every check.
     */
    private fun toggleEdit() {
        edit = !edit
        adapter.showCheckBox = edit
        if(edit){
            topRightImgBtn?.setImageResource(R.mipmap.ic_edit_done)
            adapter.showCheckBox = true;
            // Rebinds every item so each cell redraws with or without its checkbox.
            adapter.notifyItemRangeChanged(0, adapter.itemCount);
            findViewById<ConstraintLayout>(R.id.ll_bottom).visibility = View.VISIBLE
        }else{
            topRightImgBtn?.setImageResource(R.mipmap.ic_edit)
            adapter.showCheckBox = false;
            for (model in adapter.data) {
                model.isChecked = false
            }
            adapter.notifyItemRangeChanged(0, adapter.itemCount);
            findViewById<ConstraintLayout>(R.id.ll_bottom).visibility = View.GONE
            // The select-all button and its icon are reset to match the cleared checks.
            findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).isSelected = false
            findViewById<QMUIAlphaTextView>(R.id.qtv_all_check).setCompoundDrawables(getDrawableWithBounds(R.mipmap.ic_item_unchecked),null,null, null)
        }
    }

    /**
     * The action is posted to the top bar's queue so it runs after the ad-close handling returns.
     * pos is reset to -1 so a later callback without a fresh tap does nothing.
     */
    override fun adCloseCallBack() {
        super.adCloseCallBack()
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            if (pos == 0) {
                showCreateAlbumDialog()
            } else if(pos==1){
                val intent = Intent(mContext, AlbumListActivity::class.java)
                intent.putExtra("data", adapter.getItem(pos))
                launcher.launch(intent)
            }
            pos = -1
        }
    }

    // In edit mode, going back leaves edit mode instead of the screen
    override fun doOnBackPressed() {
        if (adapter.showCheckBox) {
            toggleEdit()
        } else {
            super.doOnBackPressed()
        }
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so bounds are set to the drawable's
     * minimum width and height; a null drawable is returned unchanged.
     */
    private fun getDrawableWithBounds(id: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(this, id)
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        return drawable;
    }


    /**
     * The name entered in the dialog is passed straight to createAlbum.
     */
    private fun showCreateAlbumDialog() {
        InputDialog(this, "新建建相册名称", "请输入你要新建相册的名称")
            .setListener { createAlbum(it) }.show()
    }

    /**
     * Checks for an existing album with the exact name on a worker thread. A duplicate only shows
     * a toast; otherwise the row is saved and appended to the adapter on the UI thread. No folder
     * is made on disk here.
     */
    private fun createAlbum(name: String) {
        thread {
            val find = LitePal.where("name=?", name).find(FolderModel::class.java)
            runOnUiThread {
                if (!find.isEmpty()) {
                    Toast.makeText(this, "相册已存在！", Toast.LENGTH_SHORT).show()
                } else {
                    val folderModel = FolderModel()
                    folderModel.name = name
                    folderModel.save()
                    adapter.addData(folderModel)
                }

            }

        }
    }

    /**
     * Rebuilds the full album list on a worker thread and hands it to the adapter on the UI
     * thread.
     */
    private fun loadAlbums() {
        thread {
            val findAll = LitePal.findAll(FolderModel::class.java)
            // Blank entry at index 0 for the create tile; the loop below skips it.
            findAll.add(0, FolderModel())
            val albumRoot = App.getContext().getAlbumPath()
            for ((i, model) in findAll.withIndex()) {
                if (i != 0) {
                    val list: Array<String>? = File("$albumRoot/${model.name}").list()
                    var count = 0
                    if (list != null)
                        // Only file names containing ".m" count, and the first such name in list
                        // order becomes the cover if img is empty. For example, a.mp4, b.jpg and
                        // c.mp3 give a count of 2, because b.jpg doesn't match.
                        list.forEachIndexed { _, fileName ->
                            if (fileName.contains(".m")) {
                                if (model.img.isEmpty()) {
                                    model.img = "$albumRoot/${model.name}/$fileName"
                                }
                                count++
                            }
                        }
                    // A missing or empty folder leaves the count at 0.
                    findAll[i].imgCount = count
                }
            }
            // A size of 1 means the database held no albums, so a default album is saved and
            // placed after the blank entry.
            if (findAll.size == 1) {
                val folderModel = FolderModel()
                folderModel.name = "默认相册"
                folderModel.save()
                findAll.add(folderModel)
            }
            runOnUiThread {
                // Replaces the adapter's data with the rebuilt list, so prior check states are
                // dropped.
                adapter.setNewInstance(findAll)
            }

        }
    }
}
