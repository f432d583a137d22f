/*
 * Binds each image path to a preview cell by loading it with Glide into iv_preview; it holds no
 * selection state.
 */
package com.velnevia.pic.edit.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velnevia.pic.edit.R

class ImgPreviewAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_img_preview) {

    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.iv_preview))
    }
}
