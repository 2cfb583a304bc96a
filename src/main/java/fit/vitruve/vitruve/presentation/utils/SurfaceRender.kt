/*
 * Runs a self-reposting draw loop on a Handler, with lock and unlock wrappers that print
 * exceptions and turn a failed lock into null. setRenderHandler must be called before
 * onSurfaceCreated, because with no handler nothing is posted; onSurfaceChanged only stores the
 * size that onDrawFrame may read.
 */
package fit.vitruve.vitruve.presentation.utils

import android.graphics.Canvas
import android.os.Handler
import android.view.Surface

private const val RENDER_DELAY = 30L

internal fun android.view.Surface.safeLockHardwareCanvas(): Canvas? = try {
    lockHardwareCanvas()
} catch (e: Exception) {
    e.printStackTrace()
    null
}

internal fun android.view.Surface.safeUnlockCanvasAndPost(canvas: Canvas?) {
    try {
        if (canvas != null) {
            unlockCanvasAndPost(canvas)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Draws frames into a surface (a recorder's input) every RENDER_DELAY milliseconds, on the handler
 * that the subclass sets, from onSurfaceCreated until onSurfaceDestroy.
 */
abstract class SurfaceRender {
    private var renderHandler: Handler? = null
    private var surface: Surface? = null
    protected var width = 0
    protected var height = 0

    private val renderRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once the surface has been cleared.
            val surface = surface ?: return
            val canvas = surface.safeLockHardwareCanvas()
            if (canvas != null) {
                onDrawFrame(canvas)
                surface.safeUnlockCanvasAndPost(canvas)
            }
            // Reposts even after a failed lock, so that frame is skipped but the loop keeps going.
            renderHandler?.postDelayed(this, RENDER_DELAY)
        }
    }

    fun setRenderHandler(handler: Handler) {
        renderHandler = handler
    }

    fun onSurfaceCreated(surface: Surface) {
        this.surface = surface
        // Removing first stops a repeated call from running two loops at once.
        renderHandler?.removeCallbacks(renderRunnable)
        renderHandler?.post(renderRunnable)
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun onSurfaceDestroy(surface: Surface) {
        // Destroying a stale surface leaves the current one set.
        if (this.surface == surface) this.surface = null
        renderHandler?.removeCallbacks(renderRunnable)
    }

    abstract fun onDrawFrame(canvas: Canvas)
}
