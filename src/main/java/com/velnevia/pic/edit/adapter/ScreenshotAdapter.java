package com.velnevia.pic.edit.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.doris.media.picker.model.MediaModel;
import com.velnevia.pic.edit.R;
import com.velnevia.pic.edit.util.FileSizeFormatter;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a grid of screenshots in which tapping a cell toggles it in a selection list, and keeps a
 * running byte total of the selected files. onItemClick, toggleSelection and selectAll update
 * selectedItems and totalSize together. Each of them then tells the OnSelectionChangeListener
 * whether everything is selected, how many items are chosen and the total size. convert reads the
 * same list to choose the checked or unchecked icon, so each change is followed by a rebind of the
 * affected rows.
 */
public class ScreenshotAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> implements OnItemClickListener {
    /**
     * Membership is tested with contains and remove, so selection depends on MediaModel equality
     * rather than on positions.
     */
    private final ArrayList<MediaModel> selectedItems = new ArrayList<>();
    private OnSelectionChangeListener listener;
    private boolean selectMode;
    /**
     * Sum of File.length() over the selected paths, read when each item is added or removed;
     * File.length returns 0 for a path with no file.
     */
    private long totalSize = 0;

    public ScreenshotAdapter(List<MediaModel> mediaModels) {
        super(R.layout.lay_screenshot_item, mediaModels);
        // The adapter registers itself as its own item click listener, so taps on a cell arrive at
        // onItemClick.
        this.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        MediaModel mediaModel = getItem(position);
        if (selectedItems.contains(mediaModel)) {
            selectedItems.remove(mediaModel);
            totalSize -= new File(mediaModel.getPath()).length();
            // A removal always reports isSelectAll as false, because at least one item is
            // unselected afterwards.
            if (null != listener) listener.onSelectionChanged(false, selectedItems.size(), totalSize);
        } else {
            selectedItems.add(mediaModel);
            totalSize += new File(mediaModel.getPath()).length();
            if (null != listener) {
                // After an add, isSelectAll is true only when the count reaches getItemCount, for
                // example when the tenth of ten items is selected.
                listener.onSelectionChanged(selectedItems.size() == getItemCount(), selectedItems.size(), totalSize);
            }
        }
        notifyItemChanged(position);
    }

    /**
     * Clearing first makes every call start from zero. true selects each data item and sums its
     * size, false leaves an empty selection with a total of 0, and notifyDataSetChanged redraws
     * all rows.
     */
    public void selectAll(boolean value) {
        selectedItems.clear();
        totalSize =0;
        if (value) {
            selectedItems.addAll(getData());
            for (MediaModel mediaModel : getData()) {
                totalSize += new File(mediaModel.getPath()).length();
            }
        }
        if (null != listener) listener.onSelectionChanged(selectedItems.size() == getItemCount(), selectedItems.size(), totalSize);
        notifyDataSetChanged();
    }

    // 切换选择状态
    public void toggleSelection(int position) {
        // Runs the same steps as onItemClick, for callers that toggle by index rather than by a
        // tap.
        MediaModel mediaModel = getItem(position);
        if (selectedItems.contains(mediaModel)) {
            selectedItems.remove(mediaModel);
            totalSize -= new File(mediaModel.getPath()).length();
            if (null != listener) listener.onSelectionChanged(false, selectedItems.size(), totalSize);
        } else {
            selectedItems.add(mediaModel);
            totalSize += new File(mediaModel.getPath()).length();
            if (null != listener) {
                listener.onSelectionChanged(selectedItems.size() == getItemCount(), selectedItems.size(), totalSize);
            }
        }
        notifyItemChanged(position);
    }

    @Override
   protected void convert(BaseViewHolder helper, MediaModel item) {
        QMUIRadiusImageView2 imageView = helper.getView(R.id.imgvic);
        Glide.with(getContext()).load(item.getPath()).centerCrop().into(imageView);
        // The size label is shown only in select mode. It is re-evaluated only when a row is
        // bound.
        helper.setVisible(R.id.cvhca, selectMode);
        ImageView checkImage = helper.getView(R.id.imgcvhec);
        if(selectedItems.contains(item)){
            checkImage.setImageResource(R.mipmap.ic_checked);
        }else {
            checkImage.setImageResource(R.mipmap.uncheck_light_icon);
        }
        // The label uses the size stored in the MediaModel, while totalSize is measured from the
        // file on disk.
        helper.setText(R.id.cvhca, FileSizeFormatter.formatFileSize(item.getSize()));
    }

    public ArrayList<MediaModel> getSelectedItems() {
        // Returns the adapter's own list, so changes made by the caller change what convert marks
        // as checked.
        return selectedItems;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setSelectMode(boolean selectMode) {
        // Only stores the flag; rows pick it up the next time they are bound.
        this.selectMode = selectMode;
    }

    // 选择监听器设置方法
    public ScreenshotAdapter setSelectionListener(OnSelectionChangeListener listener) {
        this.listener = listener;
        return this;
    }

    // 定义选择监听器接口
    public interface OnSelectionChangeListener {
        void onSelectionChanged(boolean isSelectAll, int selectedCount, long totalSize);
    }
}
