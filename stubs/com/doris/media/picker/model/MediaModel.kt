// Stands in for the doris media picker's MediaModel (com.doris.media.picker.model): one picked/loaded media file.
package com.doris.media.picker.model

import android.os.Parcel
import android.os.Parcelable

/** type: 1 image, 2 video, 3 audio. size in bytes, lastModifed and duration in ms. */
class MediaModel(
    var path: String = "",
    var name: String = "",
    var size: Long = 0,
    var lastModifed: Long = 0,
    var type: Int = 1,
    var duration: Long = 0,
) : Parcelable {

    /** Duration as m:ss, or h:mm:ss from one hour. */
    fun getDurationTransform(): String {
        val s = duration / 1000
        return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format("%02d:%02d", s / 60, s % 60)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeString(name)
        parcel.writeLong(size)
        parcel.writeLong(lastModifed)
        parcel.writeInt(type)
        parcel.writeLong(duration)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MediaModel> {
        override fun createFromParcel(p: Parcel) = MediaModel(
            p.readString().orEmpty(), p.readString().orEmpty(), p.readLong(), p.readLong(), p.readInt(), p.readLong()
        )

        override fun newArray(size: Int): Array<MediaModel?> = arrayOfNulls(size)
    }
}
