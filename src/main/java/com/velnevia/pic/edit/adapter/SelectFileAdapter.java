/*
 * Shows a grid of media in which a check button on each cell adds the item to, or removes it from,
 * a selection capped at maxSelection, and reports the whole selection list after each change.
 * mediaType chooses how a cell is drawn: 1 loads a picture, 2 a picture with a duration label, and
 * any other value a fixed audio icon. With maxSelection 1 the button works as a single choice and
 * replaces the previous item. setSelectedItems swaps in the caller's list, so later selections are
 * written into that list.
 */
package com.velnevia.pic.edit.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.doris.media.picker.model.MediaModel;
import com.velnevia.pic.edit.R;

import java.io.File;
import java.util.ArrayList;

public class SelectFileAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    private int mediaType = 1;
    /**
     * Starts empty and can be replaced through setSelectedItems; membership checks rely on
     * MediaModel equality.
     */
    private ArrayList<MediaModel> selectedItems = new ArrayList<>();
    private int maxSelection = 9;  // 最大可选数量

    private OnSelectionListener listener;

    public SelectFileAdapter() {
        super(R.layout.item_media);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MediaModel model) {
        ImageView mediaView = holder.getView(R.id.iv_media);
        ImageView checkBtn = holder.getView(R.id.iv_check);
        // 显示视频时长
        holder.setGone(R.id.tv_duration, mediaType == 1);

        // The duration label is hidden only for type 1. For the other types it stays visible, but
        // only type 2 sets its text.
        if (mediaType == 2) {
            holder.setText(R.id.tv_duration, model.getDurationTransform());
            Glide.with(mediaView.getContext()).load(Uri.fromFile(new File(model.getPath()))).into(mediaView);
        } else if (mediaType == 1) {
            Glide.with(mediaView.getContext()).load(Uri.fromFile(new File(model.getPath()))).into(mediaView);
        } else {
            mediaView.setImageResource(R.drawable.ic_audio);
        }
        // 设置选中状态
        if (selectedItems.contains(model)) {
            checkBtn.setImageResource(R.mipmap.icon_checked2);
            holder.setVisible(R.id.mask, true);
        } else {
            checkBtn.setImageResource(R.mipmap.icon_uncheck2);
            holder.setVisible(R.id.mask, false);
        }

        // 选择按钮点击事件
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果最大可选数量为1，则切换单选模式
                if (maxSelection == 1) {
                    selectedItems.clear();
                    selectedItems.add(model);
                    // The whole list is redrawn because the cell that held the previous choice
                    // must lose its mark. Tapping the item that is already chosen keeps it chosen.
                    notifyDataSetChanged();
                    if (null != listener) {
                        listener.onSelected(selectedItems);
                    }
                    return;
                }
                // Removing an item is always allowed, and after every change the listener receives
                // the same list instance.
                if (selectedItems.contains(model)) {
                    selectedItems.remove(model);
                    notifyItemChanged(getItemPosition(model));
                    if (null != listener) {
                        listener.onSelected(selectedItems);
                    }
                } else {
                    // The cap is checked before adding. With maxSelection 9 and nine items chosen,
                    // a tenth tap only shows a toast and changes nothing. The toast names pictures
                    // when the model type is 1 and videos otherwise.
                    if (selectedItems.size() >= maxSelection) {
                        String tip = ((model.getType() == 1) ? "图片" : "视频") + "最多选择数为" + maxSelection;
                        Toast.makeText(checkBtn.getContext(), tip, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedItems.add(model);
                    notifyItemChanged(getItemPosition(model));
                    if (null != listener) {
                        listener.onSelected(selectedItems);
                    }
                }
            }
        });
    }

    // 设置选中项
    public void setSelectedItems(ArrayList<MediaModel> items) {
        // Stores the caller's list itself, so the caller and the adapter share one selection;
        // nothing is rebound here.
        this.selectedItems = items;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public void setMaxSelection(int maxSelection) {
        // Items that are already selected stay selected, so lowering the limit below the current
        // count only blocks further additions.
        this.maxSelection = maxSelection;
    }

    public interface OnSelectionListener {
        void onSelected(ArrayList<MediaModel> list);
    }
}
