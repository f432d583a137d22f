package com.velnevia.pic.edit.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class ImgPreviewAdapter : BaseQuickAdapter<String, BaseViewHolder>(2131427417) {

    override fun convert(holder: BaseViewHolder, item: String) {
        // The item string is passed to Glide unchanged; no placeholder or error image is set here.
        Glide.with(context).load(item).into(holder.getView<ImageView>(2131231506))
    }
}
