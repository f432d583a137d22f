/*
 * Shows each chosen media item as a cover loaded from its path. Items of type 3 also get a bar
 * with their name and duration.
 */
package com.velnevia.pic.edit.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.doris.media.picker.model.MediaModel;
import com.velnevia.pic.edit.R;

public class SelectListAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public SelectListAdapter() {
        super(R.layout.lay_folder_item);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MediaModel model) {
        ImageView coverView = holder.getView(R.id.iv_media);

        Glide.with(coverView.getContext()).load(model.getPath()).into(coverView);
        LinearLayout layoutDuration = holder.getView(R.id.layout_duration);
        // The bar is set to visible or gone on every bind, so a reused row never keeps another
        // item's name or duration.
        if (model.getType() == 3) {
            layoutDuration.setVisibility(View.VISIBLE);
            holder.setText(R.id.labelName, model.getName());
            holder.setText(R.id.labelDuration, model.getDurationTransform());
        } else {
            layoutDuration.setVisibility(View.GONE);
        }
    }
}
