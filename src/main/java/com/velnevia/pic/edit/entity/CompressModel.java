/*
 * Holds the paths and settings of one compression job and passes them between Android components
 * as a Parcelable. It has no logic of its own: callers fill it through setters, parcel it, and
 * read it back through getters on the other side.
 */
package com.velnevia.pic.edit.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CompressModel implements Parcelable {
    public static final Creator<CompressModel> CREATOR = new Creator<CompressModel>() {
        @Override
        public CompressModel createFromParcel(Parcel in) {
            return new CompressModel(in);
        }

        @Override
        public CompressModel[] newArray(int size) {
            return new CompressModel[size];
        }
    };
    /**
     * Strings left unset stay null and ints left unset stay 0; writeString and readString carry
     * null through a parcel, so a partly filled model comes back unchanged.
     */
    private String filePath;
    private String preFormat;
    private String resultFormat;
    private String desFilePath;
    private int formatIndex;
    private int compressIndex;
    private int compressNum;

    public CompressModel() {
    }

    /**
     * Reads the four strings and then the three ints, in exactly the order writeToParcel writes
     * them. A new field has to go at the same position in both methods, or every field after it is
     * misread.
     */
    protected CompressModel(Parcel in) {
        filePath = in.readString();
        preFormat = in.readString();
        resultFormat = in.readString();
        desFilePath = in.readString();
        formatIndex = in.readInt();
        compressIndex = in.readInt();
        compressNum = in.readInt();
    }

    public int getCompressIndex() {
        return compressIndex;
    }

    public int getCompressNum() {
        return compressNum;
    }

    public String getDesFilePath() {
        return desFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFormatIndex() {
        return formatIndex;
    }

    public String getPreFormat() {
        return preFormat;
    }

    public String getResultFormat() {
        return resultFormat;
    }

    public void setCompressIndex(int compressIndex) {
        this.compressIndex = compressIndex;
    }

    public void setCompressNum(int compressNum) {
        this.compressNum = compressNum;
    }

    public void setDesFilePath(String desFilePath) {
        this.desFilePath = desFilePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFormatIndex(int formatIndex) {
        this.formatIndex = formatIndex;
    }

    public void setPreFormat(String preFormat) {
        this.preFormat = preFormat;
    }

    public void setResultFormat(String resultFormat) {
        this.resultFormat = resultFormat;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(preFormat);
        dest.writeString(resultFormat);
        dest.writeString(desFilePath);
        dest.writeInt(formatIndex);
        dest.writeInt(compressIndex);
        dest.writeInt(compressNum);
    }
}
