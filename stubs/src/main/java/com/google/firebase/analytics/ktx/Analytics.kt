/*
 * Stand-in for the Kotlin extension of Google Analytics for Firebase (not served here):
 * Firebase.analytics, the stand-in's one instance.
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
