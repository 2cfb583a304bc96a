/*
 * Keeps the application context in a companion object and uses it to save and restore session data
 * as JSON files in the cache directory. onCreate must run before the save and restore functions,
 * since both read appContext. Restore registers the token and the session data as singletons only
 * when both files exist. Exceptions in either function are swallowed by runCatching.
 */
package fit.vitruve.vitruve.presentation.utils

import android.app.Application
import android.content.Context

import com.google.gson.GsonBuilder

import fit.vitruve.vitruve.presentation.models.FirebaseToken
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.registerSingleton

import java.io.File

class GlobalApplication : Application() {
    companion object {
        /**
         * Set only in onCreate; reading it earlier throws, which the companion functions would
         * silently swallow.
         */
        lateinit var appContext: Context
            private set

        fun saveSessionDataState(sessionData: SessionData) {
            // Any exception is discarded; if the token write fails, the session file stays
            // written.
            runCatching {
                val gson = GsonBuilder().create()
                val sessionDataJson = gson.toJson(sessionData)
                val sessionDataFile = File(appContext.cacheDir, ".session_data.json")
                sessionDataFile.writeText(sessionDataJson)
                val tokenJson = gson.toJson(sessionData.token)
                val tokenFile = File(appContext.cacheDir, ".token.json")
                tokenFile.writeText(tokenJson)
            }
        }

        fun restoreSessionDataState() {
            runCatching {
                val gson = GsonBuilder().create()
                val sessionDataFile = File(appContext.cacheDir, ".session_data.json")
                val tokenFile = File(appContext.cacheDir, ".token.json")
                // Both files are required; if either is missing, nothing is registered.
                if (sessionDataFile.exists() && tokenFile.exists()) {
                    val token = gson.fromJson(tokenFile.readText(), String::class.java)
                    // The token is registered before the session file is parsed, so a failure
                    // parsing that file still leaves the FirebaseToken registered.
                    registerSingleton(FirebaseToken::class) { FirebaseToken(token) }
                    val sessionData = gson.fromJson(sessionDataFile.readText(), SessionData::class.java)
                    registerSingleton(SessionData::class) { sessionData }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        AppDependenciesManager.registerDependencies()
    }
}
