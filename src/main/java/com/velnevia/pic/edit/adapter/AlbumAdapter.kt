/*
 * Binds image paths into cells loaded with Glide, with a check icon shown only while showCheckBox
 * is true. The icon's state comes from checkedMap, keyed by path, where a missing entry counts as
 * unchecked.
 */
package com.velnevia.pic.edit.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R

class AlbumAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_album) {
    val checkedMap = HashMap<String, Boolean>()
    var showCheckBox = false

    override fun convert(holder: BaseViewHolder, item: String) {
        // Changing showCheckBox or checkedMap takes effect only when cells are rebound through a
        // notify call.
        holder.setGone(R.id.iv_check, !showCheckBox)
        if (checkedMap.get(item) == true) holder.setImageResource(R.id.iv_check, R.mipmap.ic_item_checked) else holder.setImageResource(
            R.id.iv_check,
            R.mipmap.ic_item_unchecked
        )
        Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.iv_img))
    }
}
