/*
 * Models each kind of update an encoder can report as a subclass of one sealed type, so a `when`
 * over it can cover every case without an else branch. Each subclass stores the encoder address in
 * the shared base property and adds its own payload, if any. They are plain classes, not data
 * classes, so equality is by identity, and each overrides toString by hand to print its address
 * and payload.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

import fit.vitruve.vitruve.presentation.models.VersionNumber

/**
 * Subclasses pass their encoderAddress argument straight through, and it is exposed to callers
 * only as encoderMACAddress.
 */
sealed class EncoderUpdateValueState(val encoderMACAddress: String)  {

    class TeethDistanceInCentimeters(
        encoderAddress: String,
        val teethDistance: List<Int>
    ) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, teethDistance=$teethDistance)"
    }

    class BatteryLevel(
        encoderAddress: String,
        val batteryLevel: Int
    ) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, batteryLevel=$batteryLevel)"
    }

    class BeginningTrainingSet(
        encoderAddress: String,
        val parameters: TrainingSetParameters
    ) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, parameters=$parameters)"
    }

    /**
     * Like SecretKeyWritten, this update carries nothing beyond the address, so its toString
     * prints a fixed label in place of a payload.
     */
    class EndTrainingSet(encoderAddress: String) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, EndTrainingSet)"
    }

    class FirmwareVersion(
        encoderAddress: String,
        val firmwareVersion: VersionNumber
    ) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, firmwareVersion=$firmwareVersion)"
    }

    class Repetition(
        encoderAddress: String,
        val repetition: EncoderRepetition
    ) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, repetition=$repetition)"
    }

    class SecretKeyWritten(encoderAddress: String) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, SecretKeyWritten)"
    }

    /**
     * uuid is nullable, so a decoded update may carry no UUID at all.
     */
    class UuidDecoded(
        encoderAddress: String,
        val uuid: String?
    ) : EncoderUpdateValueState(encoderAddress) {
        override fun toString(): String = "EncoderUpdateValueState(encoderAddress=$encoderMACAddress, UuidDecoded=$uuid)"
    }
}
