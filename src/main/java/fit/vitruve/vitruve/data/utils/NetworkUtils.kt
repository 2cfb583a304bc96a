package fit.vitruve.vitruve.data.utils

import android.content.Context
import android.net.ConnectivityManager

import fit.vitruve.vitruve.presentation.utils.GlobalApplication

/**
 * Tells whether the device has a network connection, before a request is enqueued.
 */
class NetworkUtils {

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = GlobalApplication.appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
