package fit.vitruve.vitruve.data.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import fit.vitruve.vitruve.presentation.utils.GlobalApplication

/**
 * Tells whether the device has a network connection, before a request is enqueued.
 */
class NetworkUtils {

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = GlobalApplication.appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
