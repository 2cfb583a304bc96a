// Stand-in for BLESSED's BluetoothPeripheral and BluetoothPeripheralCallback (com.welie.blessed, not
// served): the GATT calls the app makes, answered by the encoder stand-in of stubs.encoder it is
// connected to. Commands run one at a time, in order, on the main thread; results go to the
// central's callback Handler.
package com.welie.blessed

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import stubs.encoder.VelocityEncoderDevice

import java.util.UUID

abstract class BluetoothPeripheralCallback {
    open fun onServicesDiscovered(peripheral: BluetoothPeripheral) {}
    open fun onNotificationStateUpdate(peripheral: BluetoothPeripheral, characteristic: BluetoothGattCharacteristic, status: GattStatus) {}
    open fun onCharacteristicUpdate(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {}
    open fun onCharacteristicWrite(peripheral: BluetoothPeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus) {}
    open fun onMtuChanged(peripheral: BluetoothPeripheral, mtu: Int, status: GattStatus) {}
}

@Suppress("DEPRECATION")
class BluetoothPeripheral internal constructor(
    private val central: BluetoothCentralManager,
    val address: String,
) {
    /** The name last advertised, empty before the device was seen. */
    var name: String = ""
        internal set

    @Volatile
    var state: ConnectionState = ConnectionState.DISCONNECTED
        private set

    @Volatile
    var services: List<BluetoothGattService> = emptyList()
        private set

    private var callback: BluetoothPeripheralCallback? = null
    private var device: VelocityEncoderDevice? = null
    private val notifying = HashSet<UUID>()

    fun getService(serviceUUID: UUID): BluetoothGattService? = services.firstOrNull { it.uuid == serviceUUID }

    fun getCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothGattCharacteristic? =
        getService(serviceUUID)?.getCharacteristic(characteristicUUID)

    fun isNotifying(characteristic: BluetoothGattCharacteristic): Boolean =
        synchronized(notifying) { characteristic.uuid in notifying }

    /** As in BLESSED, refused (false) without the Client Characteristic Configuration descriptor. */
    fun setNotify(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean {
        val canNotify = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
        if (state != ConnectionState.CONNECTED || !canNotify || characteristic.getDescriptor(CCC_DESCRIPTOR_UUID) == null) return false
        command {
            synchronized(notifying) { if (enable) notifying += characteristic.uuid else notifying -= characteristic.uuid }
            respond { it.onNotificationStateUpdate(this, characteristic, GattStatus.SUCCESS) }
        }
        return true
    }

    fun readCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): Boolean {
        val characteristic = getCharacteristic(serviceUUID, characteristicUUID) ?: return false
        if (state != ConnectionState.CONNECTED) return false
        command { device ->
            val value = device.read(characteristicUUID)
            if (value != null) characteristic.value = value
            val status = if (value != null) GattStatus.SUCCESS else GattStatus.READ_NOT_PERMITTED
            respond { it.onCharacteristicUpdate(this, value ?: ByteArray(0), characteristic, status) }
        }
        return true
    }

    fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, value: ByteArray, writeType: WriteType): Boolean {
        val characteristic = getCharacteristic(serviceUUID, characteristicUUID) ?: return false
        if (state != ConnectionState.CONNECTED) return false
        val bytes = value.copyOf()
        command { device ->
            val status = if (device.write(characteristicUUID, bytes)) GattStatus.SUCCESS else GattStatus.WRITE_NOT_PERMITTED
            respond { it.onCharacteristicWrite(this, bytes, characteristic, status) }
        }
        return true
    }

    fun requestMtu(mtu: Int): Boolean {
        if (state != ConnectionState.CONNECTED) return false
        // The MTU is clamped to 23..517 and granted exactly as asked, with no negotiation with the
        // device. BLESSED instead throws IllegalArgumentException for a value outside that range,
        // and Android reports the MTU the remote device agrees to.
        command { respond { it.onMtuChanged(this, mtu.coerceIn(23, 517), GattStatus.SUCCESS) } }
        return true
    }

    /**
     * No request is made and the priority argument is ignored; this only returns whether the link
     * is up. BLESSED instead asks Android's GATT to change the connection priority.
     */
    fun requestConnectionPriority(priority: ConnectionPriority): Boolean = state == ConnectionState.CONNECTED

    /* The central's side. ======================================================================== */

    internal fun connect(peripheralCallback: BluetoothPeripheralCallback, autoConnect: Boolean) {
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) return
        callback = peripheralCallback
        state = ConnectionState.CONNECTING
        central.mainHandler.post {
            val inRange = VelocityEncoderDevice.advertising().firstOrNull { it.address == address }
            when {
                inRange != null -> establish(inRange)
                autoConnect -> central.autoConnecting += address
                else -> central.mainHandler.postDelayed({
                    if (state != ConnectionState.CONNECTING || device != null) return@postDelayed
                    state = ConnectionState.DISCONNECTED
                    central.callbackHandler.post { central.callback.onConnectionFailed(this, HciStatus.CONNECTION_FAILED_ESTABLISHMENT) }
                }, CONNECTION_TIMEOUT_MILLIS)
            }
        }
    }

    /** On the main thread: the device accepts the connection and its services are discovered. */
    internal fun establish(device: VelocityEncoderDevice) {
        if (state != ConnectionState.CONNECTING) return
        this.device = device
        name = device.name
        services = listOf(device.gattService())
        device.connected(this)
        state = ConnectionState.CONNECTED
        central.callbackHandler.post { central.callback.onConnectedPeripheral(this) }
        respond { it.onServicesDiscovered(this) }
    }

    internal fun cancel() {
        central.mainHandler.post {
            central.autoConnecting -= address
            if (state == ConnectionState.DISCONNECTED) return@post
            device?.disconnected()
            lost(HciStatus.SUCCESS)
        }
    }

    /** On the main thread, when the link ends: cancelled (SUCCESS) or the device went away. */
    internal fun lost(status: HciStatus) {
        device = null
        synchronized(notifying) { notifying.clear() }
        state = ConnectionState.DISCONNECTED
        central.callbackHandler.post { central.callback.onDisconnectedPeripheral(this, status) }
    }

    /** On the main thread: the device sends a notification, delivered if notifying is on. */
    internal fun notification(characteristicUUID: UUID, value: ByteArray) {
        val characteristic = services.firstNotNullOfOrNull { it.getCharacteristic(characteristicUUID) } ?: return
        if (!isNotifying(characteristic)) return
        val bytes = value.copyOf()
        characteristic.value = bytes
        respond { it.onCharacteristicUpdate(this, bytes, characteristic, GattStatus.SUCCESS) }
    }

    private fun command(block: (VelocityEncoderDevice) -> Unit) {
        central.mainHandler.post { device?.let(block) }
    }

    private fun respond(block: (BluetoothPeripheralCallback) -> Unit) {
        val callback = callback ?: return
        central.callbackHandler.post { block(callback) }
    }

    companion object {
        val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val CONNECTION_TIMEOUT_MILLIS = 30_000L
    }
}
