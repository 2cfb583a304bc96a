package fit.vitruve.vitruve.presentation.utils

import android.graphics.Canvas
import android.view.Surface

private const val RENDER_DELAY = 30L

/**
 * Returns null instead of throwing when the surface cannot be locked, so callers can skip the
 * frame.
 */
internal fun android.view.Surface.safeLockHardwareCanvas(): Canvas? = try {
    lockHardwareCanvas()
} catch (e: Exception) {
    e.printStackTrace()
    null
}

/**
 * A null canvas is ignored, so a failed lock can be passed straight through.
 */
internal fun android.view.Surface.safeUnlockCanvasAndPost(canvas: Canvas?) {
    try {
        if (canvas != null) {
            unlockCanvasAndPost(canvas)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
