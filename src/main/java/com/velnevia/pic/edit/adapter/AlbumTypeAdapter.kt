/*
 * Binds folder entries, treating the first two positions as fixed entries with built-in icons.
 * Only folders from position 2 onward can show a check icon, and they show a Glide cover or a
 * no-cover icon when img is empty.
 */
package com.velnevia.pic.edit.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R
import com.velnevia.pic.edit.entity.FolderModel

class AlbumTypeAdapter : BaseQuickAdapter<FolderModel, BaseViewHolder>(R.layout.item_album_type) {
    var showCheckBox = false

    override fun convert(holder: BaseViewHolder, item: FolderModel) {
        // The position of the item in the list, not a field of FolderModel, decides how the cell
        // is drawn.
        val type = getItemPosition(item)

        // The check icon is hidden with setVisible(false) rather than setGone, so its space stays
        // reserved in the layout.
        if (showCheckBox && type > 1) {
            holder.setVisible(R.id.iv_check, true)
            if (item.isChecked) holder.setImageResource(R.id.iv_check, R.mipmap.ic_item_checked) else holder.setImageResource(
                R.id.iv_check,
                R.mipmap.ic_item_unchecked
            )
        } else holder.setVisible(R.id.iv_check, false)

        when (type) {
            0 -> holder.setImageResource(R.id.iv_img, R.mipmap.album_create)
            1 -> holder.setImageResource(R.id.iv_img, R.mipmap.album_default)
            else -> if (item.img.isEmpty()) holder.setImageResource(
                R.id.iv_img,
                R.mipmap.album_no_cover
            ) else Glide.with(context).load(item.img).into(holder.getView<ImageView>(R.id.iv_img))
        }
        // Position 0 shows an empty count; every other position shows imgCount.
        if (type != 0) holder.setText(
            R.id.tv_count,
            item.imgCount.toString()
        ) else holder.setText(R.id.tv_count, "")
        holder.setText(R.id.tv_name, item.name)
    }
}
