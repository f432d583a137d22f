/*
 * Gathers what the code records about one picture: name and size, dimensions, format, camera and
 * exposure details, location, and output paths and compression settings. It is a LitePal model, so
 * instances can be saved and queried as database rows, and it is also a Parcelable, so it can be
 * handed between Android components. Fields are set and read through plain accessors, and only
 * getLightModel changes what it returns, turning null into "".
 */
package com.velnevia.pic.edit.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.LitePalSupport;

public class PictureInfo extends LitePalSupport implements Parcelable {
    public static final Creator<PictureInfo> CREATOR = new Creator<PictureInfo>() {
        @Override
        public PictureInfo createFromParcel(Parcel in) {
            return new PictureInfo(in);
        }

        @Override
        public PictureInfo[] newArray(int size) {
            return new PictureInfo[size];
        }
    };
    private String name;
    /**
     * The size is kept twice, as text in length and as a number in lengthLong. The two are set
     * separately, so a caller that updates one has to update the other for them to agree.
     */
    private String length;
    private String sizeInfo;
    /**
     * Pixel width and height of the source picture. The compress fields further down are separate
     * values and are never derived from these here.
     */
    private int width;
    private int height;
    private String format;
    private String colorModel;
    private String deep;
    /**
     * photoTime is not part of the parcel, so a copy rebuilt from a parcel has it null.
     */
    private String photoTime;
    private String filePath;
    private String ratio;
    private String camaraType;
    private String camaraInfo;
    private String speed;
    private String apertureValue;
    private String light;
    private String lightModel;
    private String exposureProgram;
    private String lightTime;
    private String isLightOn;
    private String focalLength;
    /**
     * longitude and latitude are doubles that default to 0.0. Together with address they are left
     * out of the parcel, so a copy rebuilt from a parcel has 0.0, 0.0 and null.
     */
    private double longitude;
    private double latitude;
    private String address;
    private long lengthLong;
    private String desPath;
    private String picPath;
    private int compressWidth;
    private int compressHeight;
    private int compressIndex;
    private int compressQltIndex;

    /**
     * Leaves every string null and every number 0 until setters run.
     */
    public PictureInfo() {
    }


    /**
     * Reads 27 values in writeToParcel's exact order, strings and ints mixed, with lengthLong as a
     * long in the middle. A field added to one method at a different position shifts every later
     * read, so both lists have to change together.
     */
    public PictureInfo(Parcel in) {
        name = in.readString();
        length = in.readString();
        sizeInfo = in.readString();
        width = in.readInt();
        height = in.readInt();
        format = in.readString();
        colorModel = in.readString();
        deep = in.readString();
        filePath = in.readString();
        ratio = in.readString();
        camaraType = in.readString();
        camaraInfo = in.readString();
        speed = in.readString();
        apertureValue = in.readString();
        light = in.readString();
        lightModel = in.readString();
        exposureProgram = in.readString();
        lightTime = in.readString();
        isLightOn = in.readString();
        focalLength = in.readString();
        lengthLong = in.readLong();
        desPath = in.readString();
        picPath = in.readString();
        compressWidth = in.readInt();
        compressHeight = in.readInt();
        compressIndex = in.readInt();
        compressQltIndex = in.readInt();
    }

    public String getAddress() {
        return address;
    }

    public String getApertureValue() {
        return apertureValue;
    }

    public String getCamaraInfo() {
        return camaraInfo;
    }

    public String getCamaraType() {
        return camaraType;
    }

    public String getColorModel() {
        return colorModel;
    }

    public int getCompressHeight() {
        return compressHeight;
    }

    public int getCompressIndex() {
        return compressIndex;
    }

    public int getCompressQltIndex() {
        return compressQltIndex;
    }

    public int getCompressWidth() {
        return compressWidth;
    }

    public String getDeep() {
        return deep;
    }

    public String getDesPath() {
        return desPath;
    }

    public String getExposureProgram() {
        return exposureProgram;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFocalLength() {
        return focalLength;
    }

    public String getFormat() {
        return format;
    }

    public int getHeight() {
        return height;
    }

    public String getIsLightOn() {
        return isLightOn;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLength() {
        return length;
    }

    public long getLengthLong() {
        return lengthLong;
    }

    public String getLight() {
        return light;
    }

    /**
     * The only getter with a fallback: a null lightModel, as after the no-argument constructor,
     * comes back as "", so callers can show or compare it without a null check. The other string
     * getters can return null.
     */
    public String getLightModel() {
        return lightModel == null ? "" : lightModel;
    }

    public String getLightTime() {
        return lightTime;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPhotoTime() {
        return photoTime;
    }

    public String getPicPath() {
        return picPath;
    }

    public String getRatio() {
        return ratio;
    }

    public String getSizeInfo() {
        return sizeInfo;
    }

    public String getSpeed() {
        return speed;
    }

    public int getWidth() {
        return width;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setApertureValue(String apertureValue) {
        this.apertureValue = apertureValue;
    }

    public void setCamaraInfo(String camaraInfo) {
        this.camaraInfo = camaraInfo;
    }

    public void setCamaraType(String camaraType) {
        this.camaraType = camaraType;
    }

    public void setColorModel(String colorModel) {
        this.colorModel = colorModel;
    }

    public void setCompressHeight(int compressHeight) {
        this.compressHeight = compressHeight;
    }

    public void setCompressIndex(int compressIndex) {
        this.compressIndex = compressIndex;
    }

    public void setCompressQltIndex(int compressQltIndex) {
        this.compressQltIndex = compressQltIndex;
    }

    public void setCompressWidth(int compressWidth) {
        this.compressWidth = compressWidth;
    }

    public void setDeep(String deep) {
        this.deep = deep;
    }

    public void setDesPath(String desPath) {
        this.desPath = desPath;
    }

    public void setExposureProgram(String exposureProgram) {
        this.exposureProgram = exposureProgram;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFocalLength(String focalLength) {
        this.focalLength = focalLength;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setIsLightOn(String isLightOn) {
        this.isLightOn = isLightOn;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setLengthLong(long lengthLong) {
        this.lengthLong = lengthLong;
    }

    public void setLight(String light) {
        this.light = light;
    }

    public void setLightModel(String lightModel) {
        this.lightModel = lightModel;
    }

    public void setLightTime(String lightTime) {
        this.lightTime = lightTime;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhotoTime(String photoTime) {
        this.photoTime = photoTime;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }

    public void setSizeInfo(String sizeInfo) {
        this.sizeInfo = sizeInfo;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirror of the Parcel constructor; photoTime, longitude, latitude and address are the fields
     * it does not write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(length);
        dest.writeString(sizeInfo);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(format);
        dest.writeString(colorModel);
        dest.writeString(deep);
        dest.writeString(filePath);
        dest.writeString(ratio);
        dest.writeString(camaraType);
        dest.writeString(camaraInfo);
        dest.writeString(speed);
        dest.writeString(apertureValue);
        dest.writeString(light);
        // Writes the raw field, so a null lightModel crosses the parcel as null even though
        // getLightModel reports it as "".
        dest.writeString(lightModel);
        dest.writeString(exposureProgram);
        dest.writeString(lightTime);
        dest.writeString(isLightOn);
        dest.writeString(focalLength);
        // lengthLong is the only long in the stream; writing it with writeInt or reading it with
        // readInt would misalign every value after it.
        dest.writeLong(lengthLong);
        dest.writeString(desPath);
        dest.writeString(picPath);
        dest.writeInt(compressWidth);
        dest.writeInt(compressHeight);
        dest.writeInt(compressIndex);
        dest.writeInt(compressQltIndex);
    }
}
