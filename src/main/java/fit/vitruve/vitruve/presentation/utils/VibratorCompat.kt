/*
 * Reaches the device vibrator across API levels: vibrator uses VibratorManager's default on
 * Android 12 (API 31) and later and the older service before that. vibrate fires one pulse at
 * default amplitude and does nothing on devices without a vibrator.
 */
package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

object VibratorCompat {

    fun vibrator(context: Context): Vibrator {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun vibrate(vibrator: Vibrator, durationInMilliseconds: Long) {
        try {
            if (!vibrator.hasVibrator()) {
                return // vibrator not present
            }
            // VibrationEffect exists from API 26; older releases use the deprecated duration
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        durationInMilliseconds, VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationInMilliseconds)
            }
        } catch (e: Throwable) {
            // Failures are logged and reported to Crashlytics rather than thrown to the caller.
            Log.e("Vibrator", e.message ?: "error")
            Firebase.crashlytics.recordException(e)
        }
    }

}
