/*
 * Models the training screen's states as a sealed class, so a when over it can cover every case
 * without an else branch.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition

sealed class TrainingScreenState {
    /**
     * Carries a decoded repetition with its index; the other subclasses carry an encoder MAC
     * address or a battery level.
     */
    class RepetitionDecoded(val repetition: NewTrainingRepetition, val repetitionIndex: Int): TrainingScreenState()
    class EstablishingEncoderConnection(val encoderMACAddress: String): TrainingScreenState()
    class EncoderWithSecretKeyConnected(val encoderMACAddress: String): TrainingScreenState()
    class EncoderDisconnected(val encoderMACAddress: String): TrainingScreenState()
    class EncoderConnectionFailed(val encoderMACAddress: String): TrainingScreenState()
    class BatteryLevelUpdated(val batteryLevel: Int): TrainingScreenState()
}
