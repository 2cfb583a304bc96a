// Stand-in for BLESSED's BluetoothCentralManager and BluetoothCentralManagerCallback
// (com.welie.blessed, not served). There is no radio: it scans, connects and disconnects the encoder
// stand-ins of stubs.encoder that are switched on. As in BLESSED, its Bluetooth work runs on the main
// thread and every callback is handed to the Handler given to the constructor.
package com.welie.blessed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper

import stubs.encoder.VelocityEncoderDevice

import java.util.UUID

abstract class BluetoothCentralManagerCallback {
    open fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {}
    open fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {}
    open fun onDisconnectedPeripheral(peripheral: BluetoothPeripheral, status: HciStatus) {}
    open fun onDiscoveredPeripheral(peripheral: BluetoothPeripheral, scanResult: ScanResult) {}
    open fun onScanFailed(scanFailure: ScanFailure) {}
    open fun onBluetoothAdapterStateChanged(state: Int) {}
}

class BluetoothCentralManager(
    private val context: Context,
    internal val callback: BluetoothCentralManagerCallback,
    internal val callbackHandler: Handler,
) {
    internal val mainHandler = Handler(Looper.getMainLooper())

    private val peripherals = HashMap<String, BluetoothPeripheral>()

    /** The services scanned for, null while not scanning. */
    private var scanServices: Set<UUID>? = null

    /** Addresses waiting for their device to come in range (autoConnectPeripheral). */
    internal val autoConnecting = HashSet<String>()

    private val advertisementListener: (VelocityEncoderDevice) -> Unit = ::onAdvertisement

    init {
        VelocityEncoderDevice.advertisementListeners += advertisementListener
    }

    val connectedPeripherals: List<BluetoothPeripheral>
        get() = synchronized(peripherals) { peripherals.values.filter { it.state == ConnectionState.CONNECTED } }

    /** Throws IllegalArgumentException for an address that is not a Bluetooth address, as BLESSED does. */
    fun getPeripheral(peripheralAddress: String): BluetoothPeripheral {
        require(BluetoothAdapter.checkBluetoothAddress(peripheralAddress)) { "$peripheralAddress is not a valid address" }
        return synchronized(peripherals) {
            peripherals.getOrPut(peripheralAddress) { BluetoothPeripheral(this, peripheralAddress) }
        }
    }

    fun scanForPeripheralsWithServices(serviceUUIDs: Array<UUID>) {
        mainHandler.post {
            scanServices = serviceUUIDs.toSet()
            VelocityEncoderDevice.advertising().forEach(::onAdvertisement)
        }
    }

    fun stopScan() {
        mainHandler.post { scanServices = null }
    }

    fun connectPeripheral(peripheral: BluetoothPeripheral, peripheralCallback: BluetoothPeripheralCallback) {
        peripheral.connect(peripheralCallback, autoConnect = false)
    }

    /** Connects whenever the device comes in range, with no timeout. */
    fun autoConnectPeripheral(peripheral: BluetoothPeripheral, peripheralCallback: BluetoothPeripheralCallback) {
        peripheral.connect(peripheralCallback, autoConnect = true)
    }

    fun cancelConnection(peripheral: BluetoothPeripheral) {
        peripheral.cancel()
    }

    /** As in BLESSED, the manager does not work any more: it stops scanning and listening. */
    fun close() {
        scanServices = null
        autoConnecting.clear()
        VelocityEncoderDevice.advertisementListeners -= advertisementListener
    }

    /** BLESSED's work-around for a pairing dialog of some phones; there is nothing to work around here. */
    fun startPairingPopupHack() {}

    /** On the main thread, each time a device that is switched on and not connected advertises. */
    private fun onAdvertisement(device: VelocityEncoderDevice) {
        val peripheral = getPeripheral(device.address)
        peripheral.name = device.name
        if (autoConnecting.remove(device.address)) return peripheral.establish(device)
        if (scanServices?.contains(VelocityEncoderDevice.SERVICE) != true) return
        val bluetoothDevice = runCatching {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(device.address)
        }.getOrNull()
        @Suppress("DEPRECATION")
        val scanResult = ScanResult(bluetoothDevice, null, -60, System.nanoTime())
        callbackHandler.post { callback.onDiscoveredPeripheral(peripheral, scanResult) }
    }
}
