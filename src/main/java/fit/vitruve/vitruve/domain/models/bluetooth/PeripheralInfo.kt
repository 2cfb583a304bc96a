/*
 * Groups a peripheral with its encoder, key and reading state; each instance gets its own fresh
 * ReadingPeripheralInfoData by default.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

import com.welie.blessed.BluetoothPeripheral

data class PeripheralInfo(
    val peripheral: BluetoothPeripheral,
    val bluetoothEncoder: BluetoothEncoder,
    val encryptionKey: String,
    val readingInfoData: ReadingPeripheralInfoData = ReadingPeripheralInfoData()
)
