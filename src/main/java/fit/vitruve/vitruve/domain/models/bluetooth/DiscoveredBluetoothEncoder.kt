/*
 * Encoder found during a scan, with a flag for whether it can be connected. Equality and hashing
 * use only the MAC address, so repeated scan results for one device compare equal whatever their
 * name or canConnect.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

data class DiscoveredBluetoothEncoder(
    override val name: String,
    override val macAddress: String,
    val canConnect: Boolean,
) : VitruveBluetoothPeripheral {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as DiscoveredBluetoothEncoder

        if (macAddress != other.macAddress) return false

        return true
    }

    override fun hashCode(): Int {

        return macAddress.hashCode()
    }
}
