/*
 * Shows each group of similar images as a row containing its own horizontal list. The outer
 * selectedImgs holds selected paths across all groups. Each bind builds a new
 * ClearResembleImgAdapter seeded with this group's share of that list. Check taps update both
 * lists, report the total to Listener and rebind the row, so the cleanup size label is recomputed;
 * image taps are passed on as group and image positions.
 */
package com.velnevia.pic.edit.adapter

import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.entity.ClearResembleModel
import com.velnevia.pic.edit.util.FileSizeFormatter
import java.io.File

class ClearResembleAdapter(private val listener: Listener) :
    BaseQuickAdapter<ClearResembleModel, BaseViewHolder>(R.layout.item_clear_resemble) {
    /**
     * The source of truth for selection across groups; the inner adapters only hold per-bind
     * copies.
     */
    val selectedImgs = ArrayList<String>()
    private val showIndicator = false

    override fun convert(holder: BaseViewHolder, item: ClearResembleModel) {
        val position = getItemPosition(item)
        val recyclerView = holder.getView<RecyclerView>(R.id.rv_img)
        val checkedList = item.imgs.filter { selectedImgs.contains(it) }
        // ArrayList(checkedList) gives the inner adapter its own list, so it is filled only from
        // this group's paths that the outer list already holds.
        val adapter = ClearResembleImgAdapter(item.imgs, true, showIndicator, ArrayList(checkedList))
        adapter.addChildClickViewIds(R.id.iv_check, R.id.iv_img)
        adapter.setOnItemChildClickListener { _, view, positionInItem ->
            when (view.id) {
                R.id.iv_check -> {
                    val path = adapter.getItem(positionInItem)
                    // 未选中则选中；两处都已选中则取消选中
                    if (!selectedImgs.remove(path) || adapter.removeSelectedImg(path)) {
                        selectedImgs.add(path)
                        adapter.addSelected(path)
                    }
                    adapter.notifyItemChanged(positionInItem)
                    listener.onSelectedCountChanged(selectedImgs.size)
                    // Rebinding the row rebuilds the inner adapter from selectedImgs and
                    // recomputes the size label.
                    notifyItemChanged(position)
                }

                R.id.iv_img -> listener.onPreviewImage(position, positionInItem)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        recyclerView.adapter = adapter
        val tvCompress = holder.getView<TextView>(R.id.tv_compress)
        if (adapter.selectedImgs.size == 0) {
            tvCompress.setTextColor(Color.parseColor("#9D9D9D"))
            tvCompress.text = "清理0B"
        } else {
            tvCompress.setTextColor(Color.parseColor("#48B0FB"))
            var size: Long = 0
            // The sizes of this group's selected files are summed, for example 1000 + 2500 bytes
            // gives 3500 passed to formatFileSize.
            for (path in adapter.selectedImgs) size += FileSizeFormatter.getFileSize(File(path))
            tvCompress.text = "清理" + FileSizeFormatter.formatFileSize(size)
        }
    }

    /**
     * Removes every path of the group at this position from the outer selection, reports the new
     * total and rebinds the row so its checks and size label reset.
     */
    fun clearItemSelections(position: Int) {
        val item = getItem(position)
        for (img in item.imgs) {
            selectedImgs.remove(img)
        }
        listener.onSelectedCountChanged(selectedImgs.size)
        notifyItemChanged(position)
    }

    val selectedCount: Int
        get() = selectedImgs.size

    interface Listener {
        fun onPreviewImage(itemPosition: Int, imagePosition: Int)

        fun onSelectedCountChanged(count: Int)
    }
}
