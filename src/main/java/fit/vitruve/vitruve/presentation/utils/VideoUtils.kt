/*
 * Estimates the time per video frame in milliseconds from file metadata. It tries the capture
 * frame rate first, then duration over frame count, then 30 fps, and the public entry never
 * returns less than the 30 fps time.
 */
package fit.vitruve.vitruve.presentation.utils

import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
import android.os.Build
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import kotlin.math.roundToLong

object VideoUtils {

    fun fpsToFrameTimeInMilliseconds(frameRate: Double): Long {
            // E.g. 30 fps gives 33.33 ms, rounded to 33, and 60 fps gives 17.
            return ((1.0 / frameRate) * 1_000.0).roundToLong()
        }

    fun videoFrameTimeInMilliseconds(videoFilePath: String): Long {
        val frameTime = _videoFrameTimeInMilliseconds(videoFilePath)
        val defaultFrameTime = fpsToFrameTimeInMilliseconds(30.0)
        // Faster footage is floored, so 60 fps reports 33 ms, not 17.
        if(frameTime < defaultFrameTime) {
            return defaultFrameTime
        }
        return frameTime
    }

        private fun _videoFrameTimeInMilliseconds(videoFilePath: String): Long =
            try {
                MediaMetadataRetriever().run {
                    setDataSource(videoFilePath)

            var frameRate: Double? = extractMetadata(METADATA_KEY_CAPTURE_FRAMERATE)?.toDouble()
            // Missing rates and rates below 1 are dropped so the fallbacks below apply.
            if ((frameRate ?: 0.0) < 1.0) {
                frameRate = null
            }

            // Frame count metadata needs API 28; e.g. 10000 ms over 300 frames gives 33.
            if (frameRate == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val frameCount = extractMetadata(METADATA_KEY_VIDEO_FRAME_COUNT)?.toDouble()
                val durationInMilliseconds = extractMetadata(METADATA_KEY_DURATION)?.toDouble()
                if (frameCount != null && durationInMilliseconds != null) {
                    if (frameCount > 0 && durationInMilliseconds > 0) {
                        // run is inline, so this returns from the whole function.
                        return (durationInMilliseconds / frameCount).roundToLong()
                    }
                }
            }

            fpsToFrameTimeInMilliseconds(frameRate ?: 30.0)
        }
            } catch (e: Throwable) {
            // Any failure, such as a bad path or unparsable metadata, falls back to the 30 fps
            // time.
            Firebase.crashlytics.recordException(e)
            fpsToFrameTimeInMilliseconds(30.0)
        }
}
