/*
 * Receives the ready surface and the opened camera together, or a camera error, from
 * VitruveLiveListenersManager.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice

interface VitruveLiveListener {
    fun onCameraSessionDataReady(
        surfaceTexture: SurfaceTexture,
        cameraDevice: CameraDevice,
    )

    fun onError(error: VitruveLiveError)
}
