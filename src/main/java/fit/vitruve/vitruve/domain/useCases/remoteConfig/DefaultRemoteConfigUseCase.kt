/*
 * Loads app and encoder update settings from Firebase Remote Config and returns them as a
 * VitruveRemoteConfig. It first checks network availability and fails fast with NoInternet. It
 * then applies the fetch settings and XML defaults, and bridges the callback-based
 * fetchAndActivate task into this suspend function. On success, each key is read, trimmed and
 * checked. The first bad value resumes with InvalidConfig, and a failed fetch resumes with the
 * Firebase exception unchanged.
 */
package fit.vitruve.vitruve.domain.useCases.remoteConfig

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.domain.models.RemoteConfigError
import fit.vitruve.vitruve.domain.models.VitruveRemoteConfig
import fit.vitruve.vitruve.domain.useCases.isNetworkAvailableUseCase.IsNetworkAvailableUseCase
import fit.vitruve.vitruve.presentation.models.VersionNumber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DefaultRemoteConfigUseCase(
    private val firebaseRemoteConfig: FirebaseRemoteConfig,
    private val isNetworkAvailableUseCase: IsNetworkAvailableUseCase
) : RemoteConfigUseCase {

    override suspend fun execute(): VitruveRemoteConfig {
        // The NoInternet thrown inside this try is caught here too. Offline cases and any
        // exception from the network check are therefore both recorded to Crashlytics before a
        // NoInternet is thrown.
        try {
            if (!isNetworkAvailableUseCase.execute())
                throw RemoteConfigError.NoInternet

        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            throw RemoteConfigError.NoInternet
        }

        val remoteConfigSettings = remoteConfigSettings {
            // Fetches made within 60 seconds of the previous successful one are served from the
            // cached values rather than from the server.
            minimumFetchIntervalInSeconds = 60
        }

        firebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings)
        // Values from this XML resource are used for keys the server does not provide.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // The coroutine stays suspended until a listener resumes it. A continuation may be resumed
        // only once, so each exit path in the success listener resumes and then returns
        // immediately.
        return suspendCoroutine { continuation ->
            firebaseRemoteConfig.fetchAndActivate()
                .addOnSuccessListener {
                    try {
                        // Trimming keeps surrounding whitespace from breaking parsing, and
                        // parseString signals unparseable text by returning null.
                        val currentVersionStr = firebaseRemoteConfig
                            .getString("android_force_update_current_version").trim()
                        val newestVersion = VersionNumber
                            .parseString(currentVersionStr)
                        if (newestVersion == null) {
                            continuation.resumeWithException(RemoteConfigError.InvalidConfig("Invalid version number", null))
                            return@addOnSuccessListener
                        }

                        val downloadVitruveAppUrl = firebaseRemoteConfig
                            .getString("android_force_update_vitruve_store_url")
                            .trim()
                        // A value made only of spaces trims to empty, so it is rejected like a
                        // missing value.
                        if (downloadVitruveAppUrl.isEmpty()) {
                            continuation.resumeWithException(RemoteConfigError.InvalidConfig("Empty download app url", null))
                            return@addOnSuccessListener
                        }

                        // This flag is read as-is with no validation, unlike the string keys
                        // around it.
                        val isForceUpdateRequired = firebaseRemoteConfig
                            .getBoolean("android_force_update_required")

                        val encoderVersionStr = firebaseRemoteConfig
                            .getString("encoder_version").trim()
                        // This uses the same parse-and-null-check rule as the app version, so a
                        // bad encoder version rejects the whole config.
                        val encoderVersion = VersionNumber
                            .parseString(encoderVersionStr)
                        if (encoderVersion == null) {
                            continuation.resumeWithException(RemoteConfigError.InvalidConfig("Invalid encoder version number", null))
                            return@addOnSuccessListener
                        }

                        val encoderUpdateUrl = firebaseRemoteConfig
                            .getString("encoder_update_url")
                            .trim()
                        if (encoderUpdateUrl.isEmpty()) {
                            continuation.resumeWithException(RemoteConfigError.InvalidConfig("Empty download encoder update url", null))
                            return@addOnSuccessListener
                        }

                        // Anything but "false" or "0" counts as true; falls back to the boolean getter on error
                        val forceEncoderUpdate = try {
                            // Lowercasing and trimming mean that "False" and " 0 " both give
                            // false, while "no" or "yes" give true.
                            val str = firebaseRemoteConfig.getString("encoder_force_update").trim().lowercase()
                            if (str == "false" || str == "0")
                                false
                            else
                                true
                        } catch (e: Throwable) {
                            // If getBoolean also throws, the flag stays false and that second
                            // error is recorded without failing the fetch.
                            var flag = false
                            try {
                                flag = firebaseRemoteConfig.getBoolean("encoder_force_update")
                            } catch (e1: Throwable) {
                                Firebase.crashlytics.recordException(e1)
                            }
                            flag
                        }

                        // Resuming here happens only after every check has passed.
                        continuation.resume(
                            VitruveRemoteConfig(
                                latestAppVersion = newestVersion,
                                downloadAppUrl = downloadVitruveAppUrl,
                                forceUpdate = isForceUpdateRequired,
                                encoderVersion = encoderVersion,
                                encoderUpdateUrl = encoderUpdateUrl,
                                encoderForceUpdate = forceEncoderUpdate
                            )
                        )
                    } catch (e: Throwable) {
                        // Any other exception raised while reading values becomes InvalidConfig,
                        // using "?" when the message is null and keeping the original as the
                        // cause.
                        continuation.resumeWithException(RemoteConfigError.InvalidConfig("Exception: ${e.message ?: "?"}", e))
                        return@addOnSuccessListener
                    }

                }
                .addOnFailureListener { exception ->
                    continuation.resumeWithException(exception)
                }
        }
    }
}
