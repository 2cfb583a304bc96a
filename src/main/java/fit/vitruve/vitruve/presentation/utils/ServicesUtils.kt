package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import android.location.LocationManager

import androidx.core.location.LocationManagerCompat

class ServicesUtils(private val context: Context) {

    /**
     * False when the device has no location service or the user turned location off.
     */
    fun locationServicesAreEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }
}
