// Stands in for the doris media picker's MediaPickerResult: what MediaPickerContract hands back.
package com.doris.media.picker.result;

import com.doris.media.picker.model.MediaModel;

import java.util.ArrayList;

public class MediaPickerResult {
    private final boolean picker;
    private final int requestCode;
    private final ArrayList<MediaModel> data;

    public MediaPickerResult(boolean picker, int requestCode, ArrayList<MediaModel> data) {
        this.picker = picker;
        this.requestCode = requestCode;
        this.data = data;
    }

    /** True when at least the asked minimum was picked. */
    public boolean isPicker() {
        return picker;
    }

    public int size() {
        return data.size();
    }

    public ArrayList<MediaModel> getData() {
        return data;
    }

    /** Path of the first item, "" when none. */
    public String getFirstPath() {
        return data.isEmpty() ? "" : data.get(0).getPath();
    }

    public int getRequestCode() {
        return requestCode;
    }
}
