/*
 * Describes a Bluetooth peripheral by address and name, and orders peripherals by their MAC
 * address string alone, ignoring the name.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

interface VitruveBluetoothPeripheral : Comparable<VitruveBluetoothPeripheral> {
  val macAddress: String
  val name: String

  override fun compareTo(other: VitruveBluetoothPeripheral) = macAddress.compareTo(other.macAddress)
}
