/*
 * Stand-in for the Kotlin extension of Firebase Crashlytics (not served here): Firebase.crashlytics,
 * the stand-in's one instance.
 */
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
