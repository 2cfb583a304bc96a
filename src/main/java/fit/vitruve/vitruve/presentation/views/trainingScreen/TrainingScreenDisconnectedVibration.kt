package fit.vitruve.vitruve.presentation.views.trainingScreen

import fit.vitruve.vitruve.presentation.utils.VibratorCompat

// Vibrates while the encoder-disconnected dialog is showing and no encoder is connected.
internal fun TrainingScreenActivity.vibrateIfDisconnected() {
    // A dialog that was never created counts as not showing, so no vibration happens.
    val isEncoderDisconnectedDialogShowing = encoderDisconnectedDialog?.isShowing ?: false
    if (connectedEncoder == null && isEncoderDisconnectedDialogShowing) {

        val vibrator = VibratorCompat.vibrator(this)
        VibratorCompat.vibrate(vibrator, 1200)
    }
}
