/*
 * States the live screen reports: encoder connection changes, a repetition detected before the
 * screen was ready, and a decoded repetition with its data.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition

sealed class VitruveLiveScreenState {
    object EncoderConnected : VitruveLiveScreenState()
    object EncoderDisconnected : VitruveLiveScreenState()
    object RepetitionDetectedWhenNotReady : VitruveLiveScreenState()

    class RepetitionDecoded(val repetition: NewTrainingRepetition) : VitruveLiveScreenState()
}
