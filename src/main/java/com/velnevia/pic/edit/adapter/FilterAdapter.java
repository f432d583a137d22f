/*
 * Lists filters as icon and title cells and shows a check mark only on the cell whose index equals
 * the inherited checked position, which starts at the first filter.
 */
package com.velnevia.pic.edit.adapter;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velnevia.pic.edit.R;
import com.velnevia.pic.edit.entity.FilterModel;

import java.util.List;

public class FilterAdapter extends BaseCheckPositionAdapter<FilterModel, BaseViewHolder> {
    public FilterAdapter(List<FilterModel> data) {
        super(R.layout.item_image_filter, data);
        this.position = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, FilterModel item) {
        helper.setImageResource(R.id.imgvic, item.getIcon());
        helper.setText(R.id.cvha, item.getTitle());
        // The mark follows the comparison on every bind, so setCheckedPosition rebinding the old
        // and new rows moves it from one cell to the other.
        helper.setVisible(R.id.imgcvhec, position == getItemPosition(item));
    }
}
