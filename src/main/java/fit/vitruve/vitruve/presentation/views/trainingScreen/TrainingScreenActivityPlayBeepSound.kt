/*
 * Plays one of three beep sounds for the training screen. It keeps one MediaPlayer per sound in
 * the activity, so each asset is opened and prepared only on first use and the same player is
 * reused afterwards. Any other beep type plays nothing.
 */
package fit.vitruve.vitruve.presentation.views.trainingScreen

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer

import fit.vitruve.vitruve.presentation.views.trainingScreen.TrainingScreenActivity.BeepType

// Lazily prepares the player for the given beep type and starts it.
internal fun TrainingScreenActivity.playBeepSound(beepType: BeepType) {
    // Each branch follows the same steps: create the player, point it at the asset's byte range,
    // close the descriptor, prepare synchronously, then start.
    when (beepType) {
        BeepType.LONG_NORMAL -> {
            if (longBeepMediaPlayer == null) {
                longBeepMediaPlayer = MediaPlayer()
                val descriptor: AssetFileDescriptor =
                    assets.openFd("long_beep.mp3")
                // The offset and length are passed because openFd returns a descriptor into the
                // packaged asset file rather than a standalone file.
                longBeepMediaPlayer?.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length,
                )
                // MediaPlayer leaves the descriptor to the caller, and it can be closed once
                // setDataSource has returned.
                descriptor.close()
                // prepare blocks, so the first beep of each type waits on the calling thread until
                // the player is ready.
                longBeepMediaPlayer?.prepare()
            }
            // On later calls this restarts the already prepared player, and a player that has
            // finished playing starts again from the beginning.
            longBeepMediaPlayer?.start()
        }
        BeepType.LOWER -> {
            if (lowerBeepMediaPlayer == null) {
                lowerBeepMediaPlayer = MediaPlayer()
                val descriptor: AssetFileDescriptor = assets.openFd("beep_lower.mp3")
                lowerBeepMediaPlayer?.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length
                )
                descriptor.close()
                lowerBeepMediaPlayer?.prepare()
            }
            lowerBeepMediaPlayer?.start()
        }
        BeepType.HIGHER -> {
            if (higherBeepMediaPlayer == null) {
                higherBeepMediaPlayer = MediaPlayer()
                val descriptor: AssetFileDescriptor = assets.openFd("beep_higher.mp3")
                higherBeepMediaPlayer?.setDataSource(
                    descriptor.fileDescriptor,
                    descriptor.startOffset,
                    descriptor.length
                )
                descriptor.close()
                higherBeepMediaPlayer?.prepare()
            }
            higherBeepMediaPlayer?.start()
        }
        else -> {}
    }
}
