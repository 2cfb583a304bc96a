/*
 * Pairs two asynchronous Android callbacks: the TextureView surface becoming available and the
 * camera device opening. It notifies the listener once both have happened, whichever arrives
 * second. Both callback objects share the cached surface and camera fields, so either one can
 * complete the pair. Camera disconnects and errors close the device, clear it and are forwarded as
 * VitruveLiveError values. A listener must be set before the callbacks fire to receive anything,
 * and cleanUp drops it so later callbacks are ignored.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.view.TextureView

class VitruveLiveListenersManager {
    private var listener: VitruveLiveListener? = null

    /**
     * This field is lateinit so that onOpened can check isInitialized to tell whether the surface
     * has arrived yet.
     */
    lateinit var surfaceTexture: SurfaceTexture
    private var cameraDevice: CameraDevice? = null

    val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            surfaceTexture = surface
            // If the camera is not open yet, nothing is sent here, and onOpened sends the pair
            // later.
            cameraDevice?.let { camera ->
                listener?.onCameraSessionDataReady(
                    surface,
                    camera,
                )
            }
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Returning true lets the TextureView release the surface itself.
            return true
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int,
        ) {
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    val cameraDeviceStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            // For example, if the camera opens first, it is only stored here, and the later
            // surface callback sends the pair.
            if(::surfaceTexture.isInitialized)
                listener?.onCameraSessionDataReady(surfaceTexture, camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
            listener?.onError(VitruveLiveError.CameraDisconnected)
        }

        override fun onError(camera: CameraDevice, error: Int) {
            // Known camera2 codes map to short messages, while CameraError still carries the raw
            // code.
            val message = when (error) {
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
                CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
                CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
                CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
                else -> "Unknown"
            }

            // The device is closed and cleared so that a later surface callback does not report a
            // dead camera.
            camera.close()
            cameraDevice = null
            listener?.onError(VitruveLiveError.CameraError(error, message))
        }
    }

    fun setListener(newListener: VitruveLiveListener) {
        listener = newListener
    }

    fun cleanUp() {
        listener = null
    }
}
