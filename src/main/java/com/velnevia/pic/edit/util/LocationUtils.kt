/*
 * Converts coordinates to the first line of an address, and an address string back to coordinates,
 * with the platform Geocoder. Lookups use the app-wide context and the device's default locale. A
 * single shared instance is created lazily.
 */
package com.velnevia.pic.edit.util

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import com.velnevia.pic.edit.App
import java.io.IOException
import java.util.Locale

class LocationUtils {

    data class LatLng(val latitude: Double, val longitude: Double) {
        override fun toString(): String {
            return "LatLng(latitude=$latitude, longitude=$longitude)"
        }
    }

    companion object {
        /**
         * Double-checked locking: the volatile field and the second null check inside synchronized
         * let concurrent first reads create at most one instance.
         */
        @Volatile
        var instance: LocationUtils? = null
            private set
            get() {
                if (field == null) {
                    synchronized(this) {
                        if (field == null) field = LocationUtils()
                    }
                }
                return field
            }


    }

    init {
        val locationManager = App.getContext().getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager
    }

    fun getAddress(latitude: Double, longitude: Double): String?{
        if (Geocoder.isPresent()){
            val geocoder = Geocoder(App.getContext(), Locale.getDefault())
            try {
                val addresses = geocoder.getFromLocation(latitude, longitude, 1)
                if (addresses != null && addresses.isNotEmpty()){
                    val address = addresses[0]
                    return address.getAddressLine(0)
                }
            }catch (e: IOException){
                e.printStackTrace()
            }

        }
        return null
    }

    /**
     * Uses the same fallbacks as getAddress. A name that matches several places yields only the
     * first match's coordinates, since at most one result is requested.
     */
    fun geocodeAddress(address: String): LatLng?{
        if (Geocoder.isPresent()){
            val geocoder = Geocoder(App.getContext(), Locale.getDefault())
            try {
                val addresses = geocoder.getFromLocationName(address, 1)
                if (addresses != null && addresses.isNotEmpty()){
                    val address = addresses[0]
                    return LatLng(address.latitude, address.longitude)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }
}
