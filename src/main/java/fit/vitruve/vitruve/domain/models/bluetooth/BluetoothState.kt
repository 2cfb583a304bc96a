/*
 * The three Bluetooth conditions that BluetoothUtils.bluetoothState can report.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

sealed class BluetoothState {
    object BluetoothEnabled: BluetoothState()
    object BluetoothDisabled: BluetoothState()
    object NoBluetoothAdapter: BluetoothState()
}
