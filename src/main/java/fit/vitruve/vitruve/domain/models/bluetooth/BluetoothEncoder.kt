/*
 * Serializable model of a known encoder. Name and MAC address are fixed, while battery level,
 * firmware version, training-set parameters and uuid can be changed in place.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

import fit.vitruve.vitruve.presentation.models.VersionNumber

import java.io.Serializable

data class BluetoothEncoder(
    override val name: String,
    override val macAddress: String,
    var batteryLevel: Int? = null,
    var firmwareVersion: VersionNumber? = null,
    var currentTrainingSetParameters: TrainingSetParameters? = null,
    var uuid: String? = null
) : VitruveBluetoothPeripheral, Serializable {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as BluetoothEncoder

        // Identity is the MAC address alone, which matches hashCode. Copies with a different name,
        // battery or firmware still count as equal in sets and maps.
        if (macAddress != other.macAddress) return false

        return true
    }

    override fun hashCode(): Int {

        return macAddress.hashCode()
    }
}
