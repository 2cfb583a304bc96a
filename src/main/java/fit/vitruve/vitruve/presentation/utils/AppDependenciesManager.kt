/*
 * Registers the app's shared objects in the dependency registry: locale, JSON, Firebase and login
 * services, a cache manager, then four network service data sources, and last the Dummy marker.
 * registerDependencies checks for that marker first, so later calls return without registering
 * anything again. The data-source factories look up RetrofitUtils from the registry only when they
 * run. All of them share one base URL that serverUrl picks from the SERVER_SETTING system
 * property.
 */
package fit.vitruve.vitruve.presentation.utils

import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fit.vitruve.vitruve.data.dataSources.encoderAnalyticsDataSource.EncoderAnalyticsDataSource
import fit.vitruve.vitruve.data.dataSources.services.ExerciseServiceDataSource
import fit.vitruve.vitruve.data.dataSources.services.TrainingServiceDataSource
import fit.vitruve.vitruve.data.dataSources.services.UserServiceDataSource
import fit.vitruve.vitruve.data.utils.RetrofitUtils
import fit.vitruve.vitruve.domain.utils.CacheDataManager
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.hasDependencyRegistered
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.register
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton
import java.util.Locale

object AppDependenciesManager {

    /**
     * The setting (a system property) that holds the origin of the server the app talks to, such
     * as http://127.0.0.1:8080; when it is not set, the app's own hosts are used.
     */
    const val SERVER_SETTING = "vitruve.server"

    fun serverUrl(defaultUrl: String, path: String): String =
        System.getProperty(SERVER_SETTING)?.let { "${it.trimEnd('/')}/$path" } ?: defaultUrl

    fun registerDependencies() {

        // Dummy is registered only after every other registration has returned, so its presence
        // means setup completed.
        if (hasDependencyRegistered(Dummy::class)) {
            return
        }

        registerOtherDependencies()

        registerDataSources()

        // Kept last: if an earlier registration throws, the marker stays absent and the next call
        // runs the whole setup again.
        register(Dummy::class) {
            Dummy()
        }
    }

    private fun registerOtherDependencies() {

        register(Locale::class) {
            Locale.getDefault()
        }

        register(Gson::class) {
            GsonBuilder().create()
        }

        registerSingleton(FirebaseAuth::class) {
            FirebaseAuth.getInstance()
        }

        registerSingleton(StorageReference::class) {
            FirebaseStorage.getInstance().reference
        }

        registerSingleton(LoginManager::class) {
            LoginManager.getInstance()
        }

        registerSingleton(FirebaseRemoteConfig::class) {
            Firebase.remoteConfig
        }

        registerSingleton(CacheDataManager::class)
    }

    private fun registerDataSources() {

        // All four service data sources are created against this one base URL; the setting
        // SERVER_SETTING points it at another server.
        val baseURL = serverUrl("https://backend.example/api/", "api/")

        // The lambda puts off both the RetrofitUtils lookup and service creation until the
        // registry invokes it; each service is built against the same baseURL.
        register(ExerciseServiceDataSource::class) {
            getInjected(RetrofitUtils::class).createService(
                baseUrl = baseURL,
                serviceClass = ExerciseServiceDataSource::class.java
            )
        }

        register(TrainingServiceDataSource::class) {
            getInjected(RetrofitUtils::class).createService(
                baseUrl = baseURL,
                serviceClass = TrainingServiceDataSource::class.java
            )
        }

        register(UserServiceDataSource::class) {
            getInjected(RetrofitUtils::class).createService(
                baseUrl = baseURL,
                serviceClass = UserServiceDataSource::class.java
            )
        }

        register(EncoderAnalyticsDataSource::class) {
            getInjected(RetrofitUtils::class).createService(
                baseUrl = baseURL,
                serviceClass = EncoderAnalyticsDataSource::class.java
            )
        }
    }
}
