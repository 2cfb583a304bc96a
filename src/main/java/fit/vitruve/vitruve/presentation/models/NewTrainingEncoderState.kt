package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder

import java.util.SortedSet

/**
 * Encoder events for a new training, covering discovery, connection by MAC address, disconnection,
 * and firmware updates.
 */
sealed class NewTrainingEncoderState {
    class EncodersDiscovered(val encoders: SortedSet<DiscoveredBluetoothEncoder>) :
        NewTrainingEncoderState()

    class EncoderWithSecretKeyConnected(val encoderMACAddress: String) : NewTrainingEncoderState()
    class EncoderDisconnected(val encoderMACAddress: String) : NewTrainingEncoderState()

    /**
     * Should and Must updates carry the same firmware payload, so only the subclass tells them
     * apart.
     */
    class ShouldUpdateEncoderFirmware(val firmware: ByteArray) : NewTrainingEncoderState()
    class MustUpdateEncoderFirmware(val firmware: ByteArray) : NewTrainingEncoderState()
}
