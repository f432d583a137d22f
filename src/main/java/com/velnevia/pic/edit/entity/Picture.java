package com.velnevia.pic.edit.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of an {@link Album}; it carries no fields of its own.
 */
public class Picture implements Parcelable {
    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture();
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
