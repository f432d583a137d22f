package com.velnevia.pic.edit.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R

/**
 * Shows a horizontal strip of image thumbnails with optional check and indicator icons. Its
 * selectedImgs starts as a copy of pickerData, so later changes to the caller's list do not reach
 * it. The owning adapter edits the selection through removeSelectedImg and addSelected and then
 * notifies the changed cell.
 */
class ClearResembleImgAdapter(
    imgs: MutableList<String>,
    private val showCheckBox: Boolean,
    private val showIndicator: Boolean,
    pickerData: ArrayList<String>
) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_clear_resemble_img, imgs) {
    val selectedImgs = ArrayList<String>()

    init {
        selectedImgs.addAll(pickerData)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.iv_img))
        holder.setVisible(R.id.iv_check, showCheckBox)
        holder.setImageResource(
            R.id.iv_check,
            if (selectedImgs.contains(item)) R.mipmap.ic_item_checked else R.mipmap.ic_item_unchecked
        )
        holder.setGone(R.id.iv_indicator, !showIndicator)
    }

    /**
     * Returns the inverse of remove: false when the path was present and is now removed, true when
     * it was absent. For example, a selected path gives false, and an unselected one gives true.
     */
    fun removeSelectedImg(item: String): Boolean {
        return !selectedImgs.remove(item)
    }

    fun addSelected(item: String) {
        selectedImgs.add(item)
    }
}
