/*
 * Keeps one checked index over a BaseQuickAdapter list so that subclasses can draw the checked row
 * differently. Subclasses set the protected position field and read it while binding.
 * setCheckedPosition moves the index and asks the list to rebind the old and the new row.
 */
package com.velnevia.pic.edit.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class BaseCheckPositionAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {
    protected int position;

    public BaseCheckPositionAdapter(int layoutResId) {
        super(layoutResId);
    }

    public BaseCheckPositionAdapter(int layoutResId,
                                      @Nullable List<T> data) {
        super(layoutResId, data);
    }

    @Nullable
    public T getCheckedItem() {
        // Any position outside the range 0 up to getDefItemCount() returns null instead of reaching getItem.
        if (position < 0 || position >= getDefItemCount()) {
            return null;
        }
        return getItem(position);
    }

    public int getCheckedPosition() {
        return position;
    }

    /**
     * Returns false and changes nothing when the index is already checked or lies past the last
     * item. Otherwise both rows are rebound: moving from 2 to 5 calls notifyItemChanged(2) and
     * then notifyItemChanged(5).
     */
    public boolean setCheckedPosition(int position) {
        if (this.position == position) {
            return false;
        }
        if (position > getItemCount() - 1) {
            return false;
        }
        int oldPosition = this.position;
        this.position = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(this.position);
        return true;
    }
}
