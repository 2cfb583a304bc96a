/*
 * Stand-in for Google Analytics for Firebase (not served here): a plain stand-in that writes the
 * events and user properties to the log instead of sending them, with only the members the app
 * calls.
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.d(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.d(TAG, "user property $name = $value")
    }

    fun setUserId(id: String?) {
        Log.d(TAG, "user id $id")
    }

    internal companion object {
        private const val TAG = "FirebaseAnalytics"
        val instance = FirebaseAnalytics()
    }
}
