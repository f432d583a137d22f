package com.velnevia.pic.edit.util

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.velnevia.pic.edit.entity.PictureInfo
import java.io.File
import java.util.Locale

/** Reads and writes a picture's EXIF data through androidx.exifinterface. */
object ExifHelper {
    /** EXIF tag with the PictureInfo field it is read into and written from. */
    private val tags = listOf(
        Triple(ExifInterface.TAG_MODEL, PictureInfo::getCamaraType, PictureInfo::setCamaraType),
        Triple(ExifInterface.TAG_MAKE, PictureInfo::getCamaraInfo, PictureInfo::setCamaraInfo),
        Triple(ExifInterface.TAG_SHUTTER_SPEED_VALUE, PictureInfo::getSpeed, PictureInfo::setSpeed),
        Triple(ExifInterface.TAG_APERTURE_VALUE, PictureInfo::getApertureValue, PictureInfo::setApertureValue),
        Triple(ExifInterface.TAG_BRIGHTNESS_VALUE, PictureInfo::getLight, PictureInfo::setLight),
        Triple(ExifInterface.TAG_EXPOSURE_MODE, PictureInfo::getLightModel, PictureInfo::setLightModel),
        Triple(ExifInterface.TAG_EXPOSURE_PROGRAM, PictureInfo::getExposureProgram, PictureInfo::setExposureProgram),
        Triple(ExifInterface.TAG_EXPOSURE_TIME, PictureInfo::getLightTime, PictureInfo::setLightTime),
        Triple(ExifInterface.TAG_FLASH, PictureInfo::getIsLightOn, PictureInfo::setIsLightOn),
        Triple(ExifInterface.TAG_FOCAL_LENGTH, PictureInfo::getFocalLength, PictureInfo::setFocalLength),
    )

    fun getPictureInfo(path: String): PictureInfo {
        val file = File(path)
        val info = PictureInfo()
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        info.picPath = path
        info.name = file.name
        info.format = file.extension.uppercase(Locale.getDefault())
        info.width = options.outWidth
        info.height = options.outHeight
        info.length = "${options.outWidth}x${options.outHeight}"
        info.lengthLong = file.length()
        info.sizeInfo = FileSizeFormatter.formatFileSize(file.length())
        try {
            val exif = ExifInterface(path)
            exif.latLong?.let {
                info.latitude = it[0]
                info.longitude = it[1]
            }
            for ((tag, _, set) in tags) set(info, exif.getAttribute(tag))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return info
    }

    /** Writes [info]'s values into [path] (a blank value removes the tag); true when saved. */
    fun writeExif(activity: Activity, path: String, info: PictureInfo): Boolean = try {
        val exif = ExifInterface(path)
        for ((tag, get, _) in tags) exif.setAttribute(tag, get(info)?.ifBlank { null })
        if (info.latitude != 0.0 || info.longitude != 0.0) exif.setLatLong(info.latitude, info.longitude)
        exif.saveAttributes()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
