/*
 * Pairs a theme path with an app icon name, stores it through LitePal and passes it between
 * components as a Parcelable. The Parcel constructor reads the two strings in the same order
 * writeToParcel writes them, and turns null strings into empty ones. CREATOR rebuilds single
 * instances and arrays from parcels.
 */
package com.velnevia.pic.edit.entity

import android.os.Parcel
import android.os.Parcelable
import org.litepal.crud.LitePalSupport

class ChangedAppIconModel() : LitePalSupport(), Parcelable {
    var themePath = ""
    var appIconName = ""

    constructor(parcel: Parcel) : this() {
        themePath = parcel.readString().orEmpty()
        appIconName = parcel.readString().orEmpty()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(themePath)
        parcel.writeString(appIconName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChangedAppIconModel> {
        override fun createFromParcel(parcel: Parcel): ChangedAppIconModel {
            return ChangedAppIconModel(parcel)
        }

        override fun newArray(size: Int): Array<ChangedAppIconModel?> {
            return arrayOfNulls(size)
        }
    }
}
