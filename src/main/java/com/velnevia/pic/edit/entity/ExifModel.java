/*
 * Holds one named metadata entry as a name and value pair, with optional location fields and an
 * edit flag, and passes it between components as a Parcelable. Text fields start as empty strings
 * rather than null, so a getter returns "" for any field the chosen constructor or a setter has
 * not set.
 */
package com.velnevia.pic.edit.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ExifModel implements Parcelable {
    public static final Creator<ExifModel> CREATOR = new Creator<ExifModel>() {
        @Override
        public ExifModel createFromParcel(Parcel in) {
            return new ExifModel(in);
        }

        @Override
        public ExifModel[] newArray(int size) {
            return new ExifModel[size];
        }
    };
    private String value = "";
    private String name = "";
    /**
     * The two-argument constructor leaves this false and leaves the location strings empty; only
     * the six-argument constructor or setLocation sets it.
     */
    private boolean isLocation;
    private String longitude = "";
    private String latitude = "";
    private String address = "";
    /**
     * Changed only through its setter and never written to the parcel, so it is false again after
     * a parcel round trip.
     */
    private boolean showEdit;

    public ExifModel() {
    }

    public ExifModel(String name, String value) {
        this.value = value;
        this.name = name;
    }

    public ExifModel(String name, String value, boolean isLocation, String longitude, String latitude, String address) {
        this.value = value;
        this.name = name;
        this.isLocation = isLocation;
        this.longitude = longitude;
        this.latitude = latitude;
        this.address = address;
    }

    /**
     * Reads value, name, the flag, longitude and latitude in writeToParcel's order. address is
     * neither written nor read, so a copy rebuilt from a parcel keeps its initializer value "".
     */
    protected ExifModel(Parcel in) {
        value = in.readString();
        name = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        isLocation = in.readByte() != 0;
        longitude = in.readString();
        latitude = in.readString();
    }

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isLocation() {
        return isLocation;
    }

    public boolean isShowEdit() {
        return showEdit;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLocation(boolean location) {
        isLocation = location;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowEdit(boolean showEdit) {
        this.showEdit = showEdit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints only value and name and leaves out the location fields and flags.
     */
    @Override
    public String toString() {
        return "ExifModel{" +
                "value='" + value + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeByte((byte) (isLocation ? 1 : 0));
        dest.writeString(longitude);
        dest.writeString(latitude);
    }
}
