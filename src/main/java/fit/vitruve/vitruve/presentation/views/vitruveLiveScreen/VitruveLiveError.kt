package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

/**
 * Errors reported by the camera used on the Vitruve Live screen.
 */
sealed class VitruveLiveError(message: String? = null, cause: Throwable? = null) : Throwable(
    message, cause
) {
    /**
     * code is the raw CameraDevice.StateCallback error constant, and message is its readable
     * label.
     */
    class CameraError(val code: Int, message: String) :
        VitruveLiveError(message)

    object CameraDisconnected : VitruveLiveError("Camera disconnected")
}
