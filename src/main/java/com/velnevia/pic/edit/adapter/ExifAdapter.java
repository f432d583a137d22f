/*
 * Shows ExifModel rows, each with a name and either a read-only value or an edit box, and writes
 * typed text straight back into the model list it was given. setModels must be called before the
 * list is laid out, because getItemCount reads the list's size. The action button on each row
 * reports its position through OnEditClickListener, and what an edit click does is left to the
 * caller.
 */
package com.velnevia.pic.edit.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnevia.pic.edit.R;
import com.velnevia.pic.edit.entity.ExifModel;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import java.util.List;

public class ExifAdapter extends RecyclerView.Adapter<ExifAdapter.ExifViewHolder> {
    private List<ExifModel> models;
    private OnEditClickListener listener;

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ExifViewHolder holder, int position) {
        // Holders are kept out of the recycled pool, so an EditText that already carries this
        // row's TextWatcher is not handed to a different row.
        holder.setIsRecyclable(false);
        ExifModel exifModel = models.get(position);
        String value = exifModel.getValue();
        holder.nameView.setText(exifModel.getName());
        // Location rows show an empty string when their value is empty. Other rows show the
        // placeholder 未知 in the read-only view but leave the edit box empty, so the placeholder is
        // not copied into the editable text.
        if (exifModel.isLocation()) {
            if (!TextUtils.isEmpty(value)) {
                holder.valueView.setText(value);
                holder.editView.setText(value);
            } else {
                holder.valueView.setText("");
                holder.editView.setText("");
            }
        } else {
            if (TextUtils.isEmpty(value)) {
                holder.valueView.setText("未知");
                holder.editView.setText("");
            } else {
                holder.valueView.setText(value);
                holder.editView.setText(value);
            }
        }
        // isShowEdit shows exactly one of the two views, and both have already received the value
        // text.
        if (exifModel.isShowEdit()) {
            holder.editView.setVisibility(View.VISIBLE);
            holder.valueView.setVisibility(View.GONE);
        } else {
            holder.editView.setVisibility(View.GONE);
            holder.valueView.setVisibility(View.VISIBLE);
        }
        // The watcher is added after the setText calls above, so filling the edit box during
        // binding does not write back into the model.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is trimmed and stored in the model at the position captured when the
                // row was bound, so getModels returns the edited values; typing " 35.2 " stores
                // "35.2".
                String value = s.toString().trim();
                models.get(position).setValue(value);
            }
        };
        holder.editView.addTextChangedListener(textWatcher);
        holder.editView.setTag(textWatcher);
        // The click passes the position captured at bind time; dispatchEditClick ignores the view
        // and does nothing when no listener is set.
        holder.actionButton.setOnClickListener(v-> dispatchEditClick(position, v));
    }

    private void dispatchEditClick(int position, View view) {
        if (null != listener) listener.onEditClick(position);
    }

    public List<ExifModel> getModels() {
        return models;
    }

    public ExifModel getModel(int position) {
        return models.get(position);
    }

    @NonNull
    @Override
    public ExifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_exif_value, parent, false);
        return new ExifViewHolder(view);
    }

    public void setModels(List<ExifModel> models) {
        this.models = models;
    }

    public void setListener(OnEditClickListener listener) {
        this.listener = listener;
    }

    public interface OnEditClickListener {
        void onEditClick(int position);
    }

    class ExifViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView valueView;
        EditText editView;
        QMUIAlphaImageButton actionButton;

        public ExifViewHolder(@NonNull View view) {
            super(view);
            nameView = view.findViewById(R.id.tv_name);
            valueView = view.findViewById(R.id.tv_value);
            editView = view.findViewById(R.id.et_value);
            actionButton = view.findViewById(R.id.qmibtnTrigger);
        }
    }
}
