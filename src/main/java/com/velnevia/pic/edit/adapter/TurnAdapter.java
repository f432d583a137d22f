/*
 * Lists the turn options from TurnModel.getTurnModel and marks the option at the checked position,
 * which starts at the first one. The check icon and the title colour both compare
 * getItemPosition(item) with position, so a setCheckedPosition rebind updates both.
 */
package com.velnevia.pic.edit.adapter;

import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velnevia.pic.edit.R;
import com.velnevia.pic.edit.entity.TurnModel;

public class TurnAdapter extends BaseCheckPositionAdapter<TurnModel, BaseViewHolder> {
    public TurnAdapter() {
        super(R.layout.item_image_op, TurnModel.getTurnModel());
        this.position = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, TurnModel item) {
        ImageView imageView = helper.getView(R.id.imgvic);
        TextView textView = helper.getView(R.id.cvha);

        if (getItemPosition(item) != position) {
            imageView.setImageResource(R.mipmap.uncheck_icon);
        } else {
            imageView.setImageResource(R.mipmap.checked_icon);
        }
        textView.setText(item.getTitle());
        // The checked title is drawn in #48B0FB and every other title in white.
        textView.setTextColor(getItemPosition(item) == position ? Color.parseColor("#48B0FB") : Color.WHITE);
    }
}
