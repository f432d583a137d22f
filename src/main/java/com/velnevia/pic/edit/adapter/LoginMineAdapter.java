/*
 * Lists menu icons by drawable id and shows a number badge only on the notice icon, using a count
 * held in the adapter. setCount stores a new count and rebinds only the notice row.
 */
package com.velnevia.pic.edit.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velnevia.pic.edit.R;

import java.util.List;

public class LoginMineAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    private int count = 0;
    public LoginMineAdapter(List<Integer> data) {
        super(R.layout.item_mine_option, data);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_icon, item);
        TextView badge = helper.getView(R.id.cvha);
        if (item == R.mipmap.mine_notice) {
            if (count > 0) {
                badge.setVisibility(View.VISIBLE);
                // Counts above 99 are capped in the text: 150 shows "99+" and 7 shows "7". A zero
                // or negative count hides the badge.
                badge.setText(count > 99 ? "99+" : "" + count);
            } else {
                badge.setVisibility(View.GONE);
            }
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public void setCount(int count) {
        // An unchanged count skips the rebind. Otherwise only the row whose item equals
        // R.mipmap.mine_notice is redrawn.
        if (this.count == count) return;
        this.count = count;
        notifyItemChanged(getItemPosition(R.mipmap.mine_notice));
    }
}
