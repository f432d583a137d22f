/*
 * Shows a banner of drawable resources, one full-size ImageView per page, where each Integer item
 * is a resource id. onCreateHolder builds the view in code without a layout file, and onBindView
 * only swaps the image.
 */
package com.velnevia.pic.edit.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class ImageAdapter extends BannerAdapter<Integer, ImageAdapter.ImageViewHolder> {

    public ImageAdapter(List<Integer> datas) {
        super(datas);
    }

    @Override
    public ImageViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER_CROP keeps the aspect ratio, fills the page and trims whatever overflows on
        // either side.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindView(ImageViewHolder holder, Integer data, int position, int size) {
        // The Integer is unboxed for setImageResource, so every entry in the list has to be a
        // non-null resource id.
        holder.imageView.setImageResource(data);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ImageViewHolder(@NonNull ImageView itemView) {
            super(itemView);
            this.imageView = itemView;
        }
    }
}
