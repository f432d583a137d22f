/*
 * Groups Picture objects under one folder path and passes the group between Android components as
 * a Parcelable. Callers look up an album by path with contains, create one if it is missing, then
 * add pictures. getName and getSize build display text from the path and from the list.
 */
package com.velnevia.pic.edit.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Album implements Parcelable {
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
    /**
     * Final, and getPictures hands out this same list, so a caller that adds to or clears the
     * returned list changes this album.
     */
    private final ArrayList<Picture> pictures;
    private String path;

    public Album() {
        pictures = new ArrayList<>();
    }

    /**
     * Reads path and then pictures, the order writeToParcel writes them; changing one order
     * without the other misreads the parcel.
     */
    protected Album(Parcel in) {
        path = in.readString();
        pictures = in.createTypedArrayList(Picture.CREATOR);
    }

    /**
     * Linear scan that returns the first album whose path equals the given one, or null when none
     * matches or the list is empty.
     */
    public static Album contains(ArrayList<Album> albums, String path) {
        for (Album album : albums) {
            if (album.path.equals(path)) {
                return album;
            }
        }
        return null;
    }

    public void addPicture(Picture picture) {
        if (picture != null) {
            pictures.add(picture);
        }
    }

    /**
     * Takes the text after the last slash, so "/sdcard/DCIM/Camera" gives "Camera"; with no slash,
     * lastIndexOf is -1 and the whole path comes back.
     */
    public String getName() {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public String getPath() {
        return path;
    }

    public ArrayList<Picture> getPictures() {
        return pictures;
    }

    public String getSize() {
        return pictures.size() + "";
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeTypedList(pictures);
    }
}
