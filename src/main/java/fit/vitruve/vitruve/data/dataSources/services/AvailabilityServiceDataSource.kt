/*
 * Checks on a new background thread whether the backend answers a HEAD request with status 200,
 * and reports the answer through the callback. A failure to build or open the connection ends in
 * callback(false), and so does any error while querying it. The callback runs on that worker
 * thread, not the caller's.
 */
package fit.vitruve.vitruve.data.dataSources.services

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.presentation.utils.AppDependenciesManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class AvailabilityServiceDataSource {

    fun isAvailable(callback: (Boolean) -> Unit) {
        thread {
            val anyConnection = runCatching {
                val url = URL(AppDependenciesManager.serverUrl("https://functions.example/api/isAvailable", "api/isAvailable"))
                url.openConnection() as HttpURLConnection
            }
            anyConnection.onSuccess { conn ->
                try {
                    conn.useCaches = false
                    // Connect and read each wait at most 15 s, so a dead server can take up to
                    // about 30 s to give false.
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.requestMethod = "HEAD"
                    // Only exactly 200 counts as available, so another 2xx such as 204 gives
                    // false.
                    callback(conn.responseCode == 200)
                } catch (e: Throwable) {
                    Log.e("Availability", e.message?:"")
                    callback(false)
                    Firebase.crashlytics.recordException(e)
                } finally {
                    conn.disconnect()
                }
            }
            anyConnection.onFailure { e ->
                Log.e("Availability", e.message?:"")
                callback(false)
            }
        }
    }

}
