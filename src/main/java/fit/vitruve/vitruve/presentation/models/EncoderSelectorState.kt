/*
 * States emitted while choosing a Bluetooth encoder: discovery results, connection changes keyed
 * by MAC address, battery level, firmware update prompts and a decrypted uuid. The subclasses
 * other than the object are plain classes, so two instances with equal fields do not compare
 * equal.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import java.util.SortedSet

sealed class EncoderSelectorState {
    class EncodersDiscovered(val encoders: SortedSet<DiscoveredBluetoothEncoder>) : EncoderSelectorState()

    class EncoderWithSecretKeyConnected(val encoderMACAddress: String) : EncoderSelectorState()

    class EncoderDisconnected(val encoderMACAddress: String) : EncoderSelectorState()

    class EncoderConnectionFailed(val encoderMACAddress: String) : EncoderSelectorState()

    class BatteryLevelUpdated(val batteryLevel: Int) : EncoderSelectorState()

    object RepetitionDetectedShouldDismissView : EncoderSelectorState()

    class ShouldUpdateEncoderFirmware(val firmware: ByteArray) : EncoderSelectorState()

    class MustUpdateEncoderFirmware(val firmware: ByteArray) : EncoderSelectorState()

    /**
     * The uuid can be null, but the MAC address is always given.
     */
    class UuidDecrypted(
        val uuid: String?,
        val encoderMACAddress: String,
    ) : EncoderSelectorState()
}
