/*
 * Manages BLE links to encoder devices through one BluetoothCentralManager. It scans for
 * peripherals that advertise the service UUID and connects to them. When services are discovered
 * it enables notifications, writes a newly generated key and reads the battery, firmware and ID
 * characteristics. Incoming writes and updates go through the injected decoder and per-address
 * state in connectedPeripheralInfoByAddress, and become events emitted on three shared flows from
 * a single-threaded IO scope. Discovered encoders are batched by a timer, so listeners get the
 * first one at once and later ones in groups about two seconds apart.
 */
package fit.vitruve.vitruve.domain.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.welie.blessed.BluetoothCentralManager
import com.welie.blessed.BluetoothCentralManagerCallback
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.BluetoothPeripheralCallback
import com.welie.blessed.ConnectionPriority
import com.welie.blessed.ConnectionState
import com.welie.blessed.GattStatus
import com.welie.blessed.HciStatus
import com.welie.blessed.ScanFailure
import com.welie.blessed.WriteType

import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetition
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.domain.models.bluetooth.PeripheralInfo
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters
import fit.vitruve.vitruve.domain.models.bluetooth.VitruveBluetoothPeripheral
import fit.vitruve.vitruve.domain.utils.vitruveFlow.VitruveFlowBroadcastCollector
import fit.vitruve.vitruve.domain.utils.vitruveFlow.VitruveMutableSharedFlow
import fit.vitruve.vitruve.presentation.models.VersionNumber
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.extensions.toHexString

import java.util.HashMap
import java.util.SortedSet
import java.util.Timer
import java.util.TimerTask
import java.util.TreeSet
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Property initializers run in declaration order, so handlerThread, handler and
 * bluetoothCentralManagerCallback must stay above central, which is built during construction and
 * needs all three. Central callbacks arrive on the handler thread, while the public methods run on
 * whatever thread calls them.
 */
class DefaultBluetoothEncoderManager(
    private val context: Context,
    private val decoder: BluetoothEncoderCharacteristicDecoder,
    private val keyGenerator: BluetoothEncoderKeyGenerator
) :
    BluetoothEncoderManager {
    /**
     * Both teardown steps are wrapped in runCatching, so a failure in one still lets the new
     * central be built. The same callback object is reused, so its pending discovery set and
     * firstTime flag carry over to the new central. Entries in connectedPeripheralInfoByAddress
     * are not cleared here. Later calls to connectedEncoders or hasConnectedEncoders drop any
     * address the new central does not report as connected.
     */
    override fun restart() {
        runCatching { stopScan() }
        runCatching { central.close() }
        central = BluetoothCentralManager(context, bluetoothCentralManagerCallback, handler)
        central.startPairingPopupHack()
        scan()
    }

    /**
     * Returns null when the lookup throws, for example on an address the central rejects. The
     * returned object reads name and address from the peripheral each time they are accessed, not
     * once when it is created.
     */
    override fun peripheralInfo(encoderMACAddress: String) =
        runCatching { central.getPeripheral(encoderMACAddress) }.getOrNull()?.let {
            object: VitruveBluetoothPeripheral {
                override val name: String
                    get() = it.name
                override val macAddress: String
                    get() = it.address
            }
        }

    companion object {
        /**
         * The same UUID serves as the scan filter, identifies the service after discovery and is
         * the service argument of every characteristic read and write below.
         */
        val BLUETOOTH_SERVICE_UUID: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")

        private var instance: BluetoothEncoderManager? = null

        /**
         * Later calls do nothing, so the context and injected dependencies from the first call
         * stay in use for the process. The decoder and key generator are resolved by getInjected
         * from the constructor parameter types.
         */
        fun initializeInstance(applicationContext: Context) {
            if (instance != null) return
            instance = DefaultBluetoothEncoderManager(
                applicationContext,
                getInjected(),
                getInjected(),
            )
        }

        @Synchronized
        fun getInstance(): BluetoothEncoderManager? {
            return instance
        }

        private const val TAG = "BLE_Manager"

        /**
         * In milliseconds. Used both as the timer delay for batched discovery results and as the
         * delay of the follow-up check that runs after each batch.
         */
        private const val DISCOVERY_DELAY: Long = 2000
        /**
         * Standard BLE Client Characteristic Configuration descriptor UUID, attached locally to
         * notifying characteristics before notifications are enabled.
         */
        private val CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Each notify call launches its own coroutine on IO, run one at a time, so events reach
     * collectors in the order they were notified (a repetition before its teeth distance).
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * Every per-encoder event (battery, firmware, repetitions, teeth distances, set start and end,
     * key written, UUID) goes through this one flow. Collectors tell encoders apart by the address
     * inside each state.
     */
    internal val _encoderUpdateValueFlow = VitruveMutableSharedFlow<EncoderUpdateValueState>()
    override val encoderUpdateValueCollector: VitruveFlowBroadcastCollector<EncoderUpdateValueState>
        get() = _encoderUpdateValueFlow

    private val _encoderConnectionStateFlow =
        VitruveMutableSharedFlow<EncoderConnectionState>()

    override val encoderConnectionStateCollector: VitruveFlowBroadcastCollector<EncoderConnectionState>
        get() = _encoderConnectionStateFlow

    /**
     * Holds plain sets, and the collector below converts them. Emitted sets are snapshots, so the
     * discovery code can keep clearing its own pending set.
     */
    private val _discoveredEncodersFlow = VitruveMutableSharedFlow<Set<DiscoveredBluetoothEncoder>>()

    /**
     * Wraps the discovery flow so each collector receives a SortedSet. toSortedSet without a
     * comparator orders by the natural ordering of DiscoveredBluetoothEncoder.
     */
    override val discoveredEncodersCollector: VitruveFlowBroadcastCollector<SortedSet<DiscoveredBluetoothEncoder>> = object: VitruveFlowBroadcastCollector<SortedSet<DiscoveredBluetoothEncoder>> {
        override fun removeCallback(id: String) {
            _discoveredEncodersFlow.removeCallback(id)
        }

        override fun collect(
            id: String,
            valueCallback: (SortedSet<DiscoveredBluetoothEncoder>) -> Unit
        ) {
            // The conversion runs inside each callback, so every registered collector gets its own
            // sorted copy of the emitted set.
            _discoveredEncodersFlow.collect(id) { valueCallback(it.toSortedSet()) }
        }
    }

    /**
     * Must be started before its looper is read, because the Handler below is built from that
     * looper and the central posts its callbacks through it.
     */
    private val handlerThread = HandlerThread("HandlerThread").apply { start() }

    private val handler = Handler(handlerThread.looper)

    /**
     * Keyed by MAC address. Only onServicesDiscovered adds entries. They are removed on disconnect
     * and when the connected-encoder queries find an address the central no longer lists. Lookups
     * that find no entry make updates, writes and training-set commands silently do nothing.
     */
    internal val connectedPeripheralInfoByAddress: HashMap<String, PeripheralInfo> = hashMapOf()

    /**
     * Created once and passed to every central, including those built by restart.
     */
    private var bluetoothCentralManagerCallback =
        createBluetoothCentralManagerCallback()

    /**
     * A var so restart can swap in a fresh central. Every method reads this field at call time and
     * so always uses the current one.
     */
    var central: BluetoothCentralManager = BluetoothCentralManager(
        context, bluetoothCentralManagerCallback, handler
    ).apply {
        startPairingPopupHack()
    }

    private fun createBluetoothCentralManagerCallback(): BluetoothCentralManagerCallback {
        return object : BluetoothCentralManagerCallback() {

            /**
             * Encoders found since the last emission. Both the handler thread and the timer thread
             * touch it, so every access is inside synchronized(discoveredEncoders).
             */
            val discoveredEncoders = mutableSetOf<DiscoveredBluetoothEncoder>()
            /**
             * True only until the first discovery of this callback's lifetime. That first result
             * is emitted immediately without waiting for the timer.
             */
            private var firstTime = true

            var timer: Timer = Timer()

            /**
             * True when no batch timer is pending. A discovery seen while it is false is only
             * added to the set and goes out with the pending batch.
             */
            var timerTaskFinished = true

            override fun onConnectedPeripheral(peripheral: BluetoothPeripheral) {
                notifyEncoderConnected(peripheral.address)
                peripheral.state
            }

            override fun onConnectionFailed(peripheral: BluetoothPeripheral, status: HciStatus) {
                notifyEncoderConnectionFailed(peripheral.address)
            }

            override fun onDisconnectedPeripheral(
                peripheral: BluetoothPeripheral,
                status: HciStatus,
            ) {
                // Removing the entry before notifying means connectedEncoders no longer lists this
                // address by the time disconnect listeners react.
                connectedPeripheralInfoByAddress.remove(peripheral.address)
                notifyEncoderDisconnected(peripheral.address)
            }

            override fun onDiscoveredPeripheral(
                peripheral: BluetoothPeripheral,
                scanResult: ScanResult,
            ) {

                // The third argument is false while the peripheral is connecting or already
                // connected, and true in every other state.
                val encoder = DiscoveredBluetoothEncoder(
                    peripheral.name,
                    peripheral.address,
                    peripheral.state != ConnectionState.CONNECTING && peripheral.state != ConnectionState.CONNECTED

                )
                // Because this is a set, rediscovering an encoder that equals one already pending
                // does not add a second copy. Whether two results are equal depends on
                // DiscoveredBluetoothEncoder's equality.
                synchronized(discoveredEncoders) { discoveredEncoders.add(encoder) }

                /*
                Show discovered encoders at the moment one is discovered for the first time
                then each time 2 seconds pass if another encoder was discovered in the meantime
                 */

                if (firstTime) {
                    // Example: A is found at 0 s and {A} is emitted at once. B is found at 0.5 s
                    // and starts a 2 s timer, and C joins the set at 1 s. At 2.5 s the timer emits
                    // {B, C} and clears the set. The next discovery after that starts a new timer.
                    synchronized(discoveredEncoders) {
                        notifyDiscoveredEncoder(discoveredEncoders.toSet())
                        discoveredEncoders.clear()
                    }
                    firstTime = false
                } else if (timerTaskFinished) {
                    timerTaskFinished = false
                    timer = Timer()
                    // Runs on the Timer's own thread, not the handler thread, which is why the set
                    // is locked here as well.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            synchronized(discoveredEncoders) {
                                notifyDiscoveredEncoder(TreeSet(discoveredEncoders))
                                discoveredEncoders.clear()
                            }
                            // Each batch uses a new Timer, and cancelling it ends that Timer's
                            // thread once the task returns.
                            timer.cancel()
                            timerTaskFinished = true
                            // Two seconds after a batch, anything still pending is emitted, but
                            // only if no new timer has started in the meantime. This emission does
                            // not clear the set, so those encoders go out again with the next
                            // batch.
                            Utils.runAfterDelay(DISCOVERY_DELAY) {
                                synchronized(discoveredEncoders) {
                                    if (!timerTaskFinished || discoveredEncoders.isEmpty()) return@runAfterDelay
                                    notifyDiscoveredEncoder(TreeSet(discoveredEncoders))
                                }
                            }
                        }
                    }, DISCOVERY_DELAY)
                }
            }

            /**
             * Restarts the filtered scan when the adapter returns to STATE_ON, and ignores every
             * other state. Failures are logged and recorded in Crashlytics instead of being thrown
             * on the handler thread.
             */
            override fun onBluetoothAdapterStateChanged(state: Int) {
                Log.i(TAG, "bluetooth adapter changed state to $state")
                if (state != BluetoothAdapter.STATE_ON) return
                try {
                    central.startPairingPopupHack()
                    central.scanForPeripheralsWithServices(
                        arrayOf(
                            BLUETOOTH_SERVICE_UUID
                        )
                    )
                } catch (t: Throwable) {
                    Log.e(TAG, t.message ?: t.message.orEmpty())
                    Firebase.crashlytics.recordException(t)
                }
            }

            /**
             * Scan failures are only logged and no retry is made. A new scan needs scan(),
             * restart() or the adapter turning back on.
             */
            override fun onScanFailed(scanFailure: ScanFailure) {
                Log.i(TAG, "scanning failed with error $scanFailure")
            }
        }
    }


    private val peripheralCallback: BluetoothPeripheralCallback =
        object : BluetoothPeripheralCallback() {

            // Order matters here. Notifications are enabled first. Then the PeripheralInfo entry
            // is stored with the new key, before the key write and the reads are issued. Their
            // write and read callbacks look the entry up by address and drop results when it is
            // missing. If the service is absent the method returns early, no entry is created and
            // the encoder never appears in connectedEncoders.
            override fun onServicesDiscovered(peripheral: BluetoothPeripheral) {

                peripheral.requestMtu(185)

                peripheral.requestConnectionPriority(ConnectionPriority.HIGH)

                val service =
                    peripheral.services.firstOrNull { BLUETOOTH_SERVICE_UUID == it.uuid }
                        ?: return

                for (characteristic in service.characteristics) {
                    val properties: Int = characteristic.properties
                    val encoderCharacteristic =
                        BluetoothEncoderCharacteristic.valueOf(characteristic.uuid) ?: continue
                    Log.d(TAG, encoderCharacteristic.toString())
                    // Tests the NOTIFY bit of the property mask. Characteristics that can only be
                    // read or written are left without notifications.
                    if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        try {
                            // Gives the characteristic a CCC descriptor object before setNotify is
                            // called on it. A failure on one characteristic is logged and the loop
                            // moves on to the next.
                            characteristic.addDescriptor(
                                BluetoothGattDescriptor(
                                    CCC_DESCRIPTOR_UUID,
                                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                                )
                            )
                            peripheral.setNotify(characteristic, true)
                        } catch (t: Throwable) {
                            Log.e(TAG, "Error with setNotify $characteristic")
                            Firebase.crashlytics.recordException(t)
                        }
                    }
                }

                // Each service discovery makes a new key pair. The secretKey is kept locally to
                // decrypt repetition and teeth-distance notifications, and the firstTimeKey is
                // sent to the device.
                val key = keyGenerator.newKey()
                // If services are discovered again for the same address, this entry is replaced.
                // That drops any partial reading buffers and the stored training-set parameters.
                connectedPeripheralInfoByAddress[peripheral.address] =
                    PeripheralInfo(
                        peripheral, BluetoothEncoder(
                            peripheral.name,
                            peripheral.address
                        ), key.secretKey
                    )
                // A successful write of this characteristic is reported through
                // onCharacteristicWrite as SecretKeyWritten followed by
                // EncoderWithSecretKeyConnected.
                peripheral.writeCharacteristic(
                    BLUETOOTH_SERVICE_UUID,
                    BluetoothEncoderCharacteristic.WRITABLE_KEY_TO_UNLOCK.uuid,
                    key.firstTimeKey,
                    WriteType.WITH_RESPONSE
                )

                // The three reads return through onCharacteristicUpdate, where battery and
                // firmware are emitted only when they change and the encoder ID is emitted every
                // time.
                peripheral.readCharacteristic(
                    BLUETOOTH_SERVICE_UUID,
                    BluetoothEncoderCharacteristic.ENCODER_BATTERY.uuid
                )

                peripheral.readCharacteristic(
                    BLUETOOTH_SERVICE_UUID,
                    BluetoothEncoderCharacteristic.FIRMWARE_VERSION.uuid
                )

                peripheral.readCharacteristic(
                    BLUETOOTH_SERVICE_UUID,
                    BluetoothEncoderCharacteristic.ENCODER_ID.uuid
                )
            }

            // Only logs the result. A failed notification setup produces no event, so that
            // characteristic's data simply never arrives.
            override fun onNotificationStateUpdate(
                peripheral: BluetoothPeripheral,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus,
            ) {
                if (status == GattStatus.SUCCESS) {
                    val isNotifying = peripheral.isNotifying(characteristic)
                    val encoderCharacteristic =
                        BluetoothEncoderCharacteristic.valueOf(characteristic.uuid)
                    Log.i(
                        TAG,
                        "SUCCESS: Notify set to '${isNotifying}' for ${characteristic.uuid} ($encoderCharacteristic)"
                    )
                } else {
                    Log.e(
                        TAG,
                        "ERROR: Changing notification state failed for ${characteristic.uuid} ($status)"
                    )
                }
            }

            // Writes to unknown characteristics are ignored. value holds the bytes that were
            // written, so for BEGIN_END_TRAINING_SET the decoder tells a start command from an end
            // command by its content.
            override fun onCharacteristicWrite(
                peripheral: BluetoothPeripheral, value: ByteArray,
                characteristic: BluetoothGattCharacteristic, status: GattStatus,
            ) {
                val encoderCharacteristic =
                    BluetoothEncoderCharacteristic.valueOf(characteristic.uuid) ?: return
                if (status == GattStatus.SUCCESS) {
                    Log.i(TAG, "SUCCESS: Writing to $encoderCharacteristic")
                    when (encoderCharacteristic) {
                        BluetoothEncoderCharacteristic.BEGIN_END_TRAINING_SET -> {
                            // Start parameters are tried first. If they decode, they are stored on
                            // the encoder and BeginningTrainingSet is emitted. Otherwise the bytes
                            // are checked for the end marker, which clears the stored parameters
                            // and emits EndTrainingSet. Anything else is logged and recorded as an
                            // exception.
                            val trainingParameters = decoder.startRelayParameters(value)
                            if (trainingParameters != null) {
                                connectedPeripheralInfoByAddress[peripheral.address]?.bluetoothEncoder?.currentTrainingSetParameters =
                                    trainingParameters
                                notifyBeginningOfSet(peripheral.address, trainingParameters)
                            } else if (decoder.containsEndRelayParameters(value)) {
                                connectedPeripheralInfoByAddress[peripheral.address]?.bluetoothEncoder?.currentTrainingSetParameters = null
                                notifyEndOfSet(peripheral.address)
                            } else {
                                Log.e(
                                    TAG,
                                    "Unknown CONNECT_ENCODER_RELAY response"
                                )
                                Firebase.crashlytics.recordException(Exception("Unknown CONNECT_ENCODER_RELAY response"))
                            }
                        }
                        BluetoothEncoderCharacteristic.WRITABLE_KEY_TO_UNLOCK -> notifySecretKeyWritten(
                            peripheral.address
                        )

                        else -> Unit
                    }
                } else {
                    // Failed writes are only logged, so listeners get no event for a failed key
                    // write or training-set command.
                    Log.i(
                        TAG,
                        "ERROR: Failed writing to $encoderCharacteristic (${characteristic.uuid}) ($status)"
                    )
                }
            }

            // Updates with a failed status, an unknown characteristic or no PeripheralInfo entry
            // are dropped. That includes anything arriving before onServicesDiscovered has stored
            // the entry.
            override fun onCharacteristicUpdate(
                peripheral: BluetoothPeripheral,
                value: ByteArray,
                characteristic: BluetoothGattCharacteristic,
                status: GattStatus
            ) {
                if (status != GattStatus.SUCCESS) return

                val encoderCharacteristic =
                    BluetoothEncoderCharacteristic.valueOf(characteristic.uuid) ?: return

                Log.d(TAG, "Update X. $encoderCharacteristic")

                val info =
                    connectedPeripheralInfoByAddress[peripheral.address] ?: return
                val encryptionKey = info.encryptionKey


                when (encoderCharacteristic) {
                    // A repetition may arrive over several notifications. Each decrypted fragment
                    // is appended to the buffer for this device until an '&' appears anywhere in
                    // it. Then the whole buffer goes to the decoder and the buffer is reset.
                    // Example: fragments "ab" and "c&" give one parse of "abc&". A fragment that
                    // fails to decrypt is skipped. The buffer is also reset when decoding returns
                    // null, and any text after the '&' is discarded with it.
                    BluetoothEncoderCharacteristic.REPETITION -> {

                        val decodedPartialRepetition = decoder.decrypt(encryptionKey, value)
                        info.readingInfoData.apply {
                            var repetition = repetitionString
                            if (decodedPartialRepetition != null) {
                                repetition += decodedPartialRepetition
                            }
                            repetitionString = repetition

                            var hasEndOfReadingCharacter = false

                            for (i in repetition.length - 1 downTo 0) {
                                if (repetition[i] == '&') {
                                    hasEndOfReadingCharacter = true
                                    break
                                }
                            }

                            if (hasEndOfReadingCharacter) {
                                repetitionString = String.empty
                                val decodedRepetition = decoder.repetition(repetition)
                                if (decodedRepetition != null) {
                                    notifyOfNewRepetition(peripheral.address, decodedRepetition)
                                }
                            }
                        }
                    }
                    // Uses the same buffering as REPETITION but with its own buffer, so repetition
                    // and distance fragments never mix. notifyOfNewTeethDistance drops the first
                    // decoded value before emitting.
                    BluetoothEncoderCharacteristic.TEETH_DISTANCE -> {

                        val decodedPartialDistances = decoder.decrypt(encryptionKey, value)
                        info.readingInfoData.apply {

                            var teethDistances = teethDistanceString
                            if (decodedPartialDistances != null) {
                                teethDistances += decodedPartialDistances
                            }
                            teethDistanceString = teethDistances

                            var hasEndOfReadingCharacter = false

                            for (i in teethDistances.length - 1 downTo 0) {
                                if (teethDistances[i] == '&') {
                                    hasEndOfReadingCharacter = true
                                    break
                                }
                            }

                            if (hasEndOfReadingCharacter) {
                                teethDistanceString = String.empty
                                val distances = decoder.teethDistancesInCentimeters(teethDistances)
                                if (distances != null) {
                                    notifyOfNewTeethDistance(peripheral.address, distances)
                                }
                            }
                        }
                    }
                    // Emits only when the decoded version differs from the stored one, so repeated
                    // reads of the same firmware cause no new event.
                    BluetoothEncoderCharacteristic.FIRMWARE_VERSION -> {
                        val firmwareVersion = decoder.firmwareVersion(value)
                        if (firmwareVersion != null && info.bluetoothEncoder.firmwareVersion != firmwareVersion) {
                            info.bluetoothEncoder.firmwareVersion = firmwareVersion
                            notifyFirmwareVersionDecoded(peripheral.address, firmwareVersion)
                        }
                    }
                    // As with firmware, an unchanged battery level is stored nowhere new and emits
                    // nothing.
                    BluetoothEncoderCharacteristic.ENCODER_BATTERY -> {
                        val encoderBattery = decoder.encoderBattery(value)
                        if (encoderBattery != null && info.bluetoothEncoder.batteryLevel != encoderBattery) {
                            info.bluetoothEncoder.batteryLevel = encoderBattery
                            notifyBatteryChanged(peripheral.address, encoderBattery)
                        }
                    }
                    // Reads the value cached on the characteristic looked up through the central,
                    // not the value parameter, and hex-encodes it. It is stored and emitted on
                    // every update, even when unchanged.
                    BluetoothEncoderCharacteristic.ENCODER_ID -> {
                        val uuid =
                            getPeripheralByMacAddress(peripheral.address)?.getCharacteristic(
                                BLUETOOTH_SERVICE_UUID,
                                BluetoothEncoderCharacteristic.ENCODER_ID.uuid
                            )?.value?.toHexString()
                        if (uuid != null) {
                            info.bluetoothEncoder.uuid = uuid
                            notifyUuidDecoded(peripheral.address, uuid)
                        }
                    }
                    else -> Unit
                }
            }

            override fun onMtuChanged(
                peripheral: BluetoothPeripheral,
                mtu: Int,
                status: GattStatus,
            ) {
                Log.i(TAG, "new MTU set: $mtu")
            }

        }


    /**
     * Cross-checks the map against the central's connected list. Entries whose address is no
     * longer connected are collected first and removed after the iteration, so the map is not
     * changed while its keys are being walked. Example: the map holds A and B and the central
     * reports only A, so the result is {A} and B is removed.
     */
    override fun connectedEncoders(): SortedSet<BluetoothEncoder> {
        val allAddress = central.connectedPeripherals.map { it.address }
        val discardedAddress = mutableListOf<String>()

        val encoders = connectedPeripheralInfoByAddress.keys.mapNotNull {
            val address = it
            val encoder = connectedPeripheralInfoByAddress[address]?.bluetoothEncoder ?: return@mapNotNull null
            if (encoder.macAddress in allAddress) {
                encoder
            } else {
                discardedAddress += address
                null
            }
        }

        discardedAddress.forEach {
            val address = it
            connectedPeripheralInfoByAddress.remove(address)
        }

        // Sorted by MAC address string, so the order does not depend on the order of HashMap keys.
        return encoders.toSortedSet{ a, b -> a.macAddress.compareTo(b.macAddress) }
    }

    /**
     * Prunes the map the same way as connectedEncoders, but any stops at the first connected
     * encoder, so only entries visited before it are checked and removed.
     */
    override fun hasConnectedEncoders(): Boolean {
        val allAddress = central.connectedPeripherals.map { it.address }
        val discardedAddress = mutableListOf<String>()

        val has = connectedPeripheralInfoByAddress.keys.any {
            val address = it
            val encoder = connectedPeripheralInfoByAddress[address]?.bluetoothEncoder ?: return@any false
            if (encoder.macAddress in allAddress) {
                return@any true
            } else {
                discardedAddress += address
                return@any false
            }
        }

        discardedAddress.forEach {
            val address = it
            connectedPeripheralInfoByAddress.remove(address)
        }

        return has
    }

    private fun notifyBatteryChanged(encoderAddress: String, batteryLevel: Int) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.BatteryLevel(
                    encoderAddress, batteryLevel
                )
            )
        }
    }

    private fun notifyFirmwareVersionDecoded(encoderAddress: String, firmwareVersion: VersionNumber) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.FirmwareVersion(
                    encoderAddress, firmwareVersion
                )
            )
        }
    }

    /**
     * The first decoded distance is removed here. Example: a decoded list [a, b, c] is emitted as
     * [b, c].
     */
    private fun notifyOfNewTeethDistance(encoderAddress: String, teethDistance: List<Int>) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.TeethDistanceInCentimeters(
                    encoderAddress,
                    teethDistance.drop(1)
                )
            )
        }
    }

    private fun notifyOfNewRepetition(encoderAddress: String, repetition: EncoderRepetition) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.Repetition(
                    encoderAddress,
                    repetition
                )
            )
        }
    }

    private fun notifyBeginningOfSet(encoderAddress: String, trainingSetParameters: TrainingSetParameters) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.BeginningTrainingSet(
                    encoderAddress,
                    trainingSetParameters
                )
            )
        }
    }

    private fun notifyEndOfSet(encoderAddress: String) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.EndTrainingSet(
                    encoderAddress
                )
            )
        }
    }

    /**
     * Both emissions run in one coroutine on the single-threaded scope, so SecretKeyWritten is
     * emitted before EncoderWithSecretKeyConnected.
     */
    private fun notifySecretKeyWritten(encoderAddress: String) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.SecretKeyWritten(
                    encoderAddress
                )
            )
            _encoderConnectionStateFlow.emit(
                EncoderConnectionState.EncoderWithSecretKeyConnected(
                    encoderAddress
                )
            )
        }
    }

    private fun notifyUuidDecoded(encoderAddress: String, uuid: String) {
        scope.launch {
            _encoderUpdateValueFlow.emit(
                EncoderUpdateValueState.UuidDecoded(
                    encoderAddress,
                    uuid
                )
            )
        }
    }

    internal fun notifyDiscoveredEncoder(discoveredBluetoothEncoders: Set<DiscoveredBluetoothEncoder>) {
        scope.launch { _discoveredEncodersFlow.emit(discoveredBluetoothEncoders) }
    }

    internal fun notifyEncoderConnected(macAddress: String) {
        scope.launch {
            _encoderConnectionStateFlow.emit(
                EncoderConnectionState.ConnectionEstablished(
                    macAddress
                )
            )
        }
    }

    internal fun notifyEncoderDisconnected(macAddress: String) {
        scope.launch {
            _encoderConnectionStateFlow.emit(
                EncoderConnectionState.Disconnected(
                    macAddress
                )
            )
        }
    }

    internal fun notifyEncoderConnectionFailed(macAddress: String) {
        scope.launch {
            _encoderConnectionStateFlow.emit(
                EncoderConnectionState.ConnectionFailed(
                    macAddress
                )
            )
        }
    }

    /**
     * Does nothing for an address the central rejects, and does nothing while the peripheral is
     * already connecting or connected, so repeated calls do not stack connection attempts.
     */
    override fun connectToEncoder(encoderMACAddress: String) {
        val peripheral =
            runCatching { central.getPeripheral(encoderMACAddress) }.getOrNull() ?: return
        if (peripheral.state != ConnectionState.CONNECTED && peripheral.state != ConnectionState.CONNECTING) {
            central.connectPeripheral(peripheral, peripheralCallback)
        }
    }

    /**
     * Only asks the central to disconnect. Map entries and Disconnected events follow later, from
     * onDisconnectedPeripheral.
     */
    override fun disconnectEncoders() {
        central.connectedPeripherals.forEach {
            central.cancelConnection(it)
        }
    }

    /**
     * Unlike connectToEncoder, this does not check the connection state before connecting. It
     * stops the scan first.
     */
    override fun connectToEncoderStoppingScan(encoderMACAddress: String) {
        val peripheral = runCatching { central.getPeripheral(encoderMACAddress) }.getOrNull() ?: return
        stopScan()
        central.connectPeripheral(peripheral, peripheralCallback)
    }

    override fun cancelEncoderConnection(encoderMACAddress: String) {
        val peripheral = runCatching {central.getPeripheral(encoderMACAddress)}.getOrNull() ?: return
        central.cancelConnection(peripheral)
    }

    /**
     * Stops only when an adapter exists, is enabled and is STATE_ON. Otherwise it returns quietly.
     * Any exception, including from the system-service cast, is logged and not rethrown.
     */
    override fun stopScan() {
        try {
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter
            if (adapter == null || !adapter.isEnabled || adapter.state != BluetoothAdapter.STATE_ON) {
                return
            }
            central.stopScan()
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
    }

    /**
     * Has no adapter-state guard or try/catch, so exceptions from the central reach the caller.
     */
    override fun scan() {
        central.scanForPeripheralsWithServices(arrayOf(BLUETOOTH_SERVICE_UUID))
    }

    /**
     * Uses the central's auto-connect, not a direct connect, with the same peripheral callback, so
     * setup and events match connectToEncoder.
     */
    override fun automaticallyReconnectToPeripheral(encoderMACAddress: String) {
        val peripheral =
            runCatching { central.getPeripheral(encoderMACAddress) }.getOrNull() ?: return
        central.autoConnectPeripheral(peripheral, peripheralCallback)
    }

    /**
     * Sends only when a PeripheralInfo entry exists for the address, meaning services were
     * discovered, and otherwise does nothing. The parameters are sent as the bytes of their
     * encoded string. The confirmation is handled in onCharacteristicWrite, which emits
     * BeginningTrainingSet.
     */
    override fun startTrainingSet(
        encoderMACAddress: String,
        parameters: TrainingSetParameters
    ) {
        connectedPeripheralInfoByAddress[encoderMACAddress]?.peripheral?.apply {
            writeCharacteristic(
                BLUETOOTH_SERVICE_UUID,
                BluetoothEncoderCharacteristic.BEGIN_END_TRAINING_SET.uuid,
                parameters.encodedString().encodeToByteArray(),
                WriteType.WITH_RESPONSE
            )
        }
    }

    /**
     * Sends a fixed payload to the same characteristic as startTrainingSet. onCharacteristicWrite
     * identifies it through decoder.containsEndRelayParameters and then clears the stored
     * parameters.
     */
    override fun endTrainingSet(encoderMACAddress: String) {
        connectedPeripheralInfoByAddress[encoderMACAddress]?.peripheral?.apply {
            writeCharacteristic(
                BLUETOOTH_SERVICE_UUID,
                BluetoothEncoderCharacteristic.BEGIN_END_TRAINING_SET.uuid,
                "F26/9!7".toByteArray(),
                WriteType.WITH_RESPONSE
            )
        }
    }

    /**
     * Returns null instead of throwing when the central rejects the address. The ENCODER_ID branch
     * uses it to read the cached characteristic value.
     */
    override fun getPeripheralByMacAddress(encoderMACAddress: String): BluetoothPeripheral? = runCatching {
        central.getPeripheral(encoderMACAddress)
    }.getOrNull()

}
