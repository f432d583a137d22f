/*
 * Folder record whose id and name LitePal persists, while img, imgCount and isChecked are marked
 * ignore and live only in memory. Parceling carries id, name and img only, so a copy rebuilt from
 * a parcel has imgCount 0 and isChecked false.
 */
package com.velnevia.pic.edit.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

@Keep
class FolderModel() : LitePalSupport(), Parcelable {
    var id = 0L
    var name = ""
    @Column(ignore = true)
    var img = ""
    @Column(ignore = true)
    var imgCount = 0 //数量，不存入数据库
    @Column(ignore = true)
    var isChecked = false //是否被选中，不存入数据库

    /**
     * Reads the long first and then the two strings, matching writeToParcel's order; null strings
     * become empty.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        name = parcel.readString().orEmpty()
        img = parcel.readString().orEmpty()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(img)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FolderModel> {
        override fun createFromParcel(parcel: Parcel): FolderModel {
            return FolderModel(parcel)
        }

        override fun newArray(size: Int): Array<FolderModel?> {
            return arrayOfNulls(size)
        }
    }
}
