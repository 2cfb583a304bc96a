package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.domain.bluetooth.BluetoothEncoderManager
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.bluetooth.DefaultBluetoothEncoderManager
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothState
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters
import java.util.SortedSet
import java.util.TreeSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Implementers supply the scopes and the three on* handlers. bluetoothEncoderManager is read from
 * getInstance() on every access, so each call sees the current shared instance or null.
 */
interface BluetoothUtilitiesManager {

    /**
     * Owns the collecting coroutines started by collectValues; they live as long as this scope,
     * not bluetoothScope.
     */
    val vmScope: CoroutineScope

    /**
     * Replaced on every startBluetoothWork call. Once cancelled it stays cancelled until then.
     */
    var bluetoothScope: CoroutineScope?

    val bluetoothUtils: BluetoothUtils

    /* BluetoothEncoderManager. ================================================================== */
    val bluetoothEncoderManager: BluetoothEncoderManager? get() = DefaultBluetoothEncoderManager.getInstance()

    /* Start bluetooth work. ===================================================================== */
    /**
     * Starts the Bluetooth work by initializing the coroutine scope and collecting values from Bluetooth encoders.
     *
     * @param scan A boolean flag indicating whether to scan for encoders once the work is initialized.
     *
     * @return True if Bluetooth, permissions and location services allow the work to start, false otherwise.
     *         In both cases the coroutine scope is reinitialized.
     */
    fun startBluetoothWork(
        scan: Boolean,
        context: Context
    ): Boolean {
        val isBluetoothEnabled = isBluetoothEnabled()
        val hasPermissions =
            PermissionsUtils(context).notMissingBluetoothEncoderRequiredPermissions()
        val areLocationServicesEnabled =
            ServicesUtils(context).locationServicesAreEnabled()

        Log.d(TAG, "Bluetooth Enabled: $isBluetoothEnabled")
        Log.d(TAG, "Permissions Granted: $hasPermissions")
        Log.d(TAG, "Location Services Enabled: $areLocationServicesEnabled")

        // All three checks must pass. Only then are collectors registered and a scan started.
        if (isBluetoothEnabled && hasPermissions && areLocationServicesEnabled) {
            initializeBluetoothWork(scan)
            return true
        } else {
            // Even when the checks fail, a fresh scope replaces one cancelled by
            // pauseBluetoothWork, but no collectors are registered here.
            continueBluetoothWork()
            Log.e(TAG, "Failed to start Bluetooth work due to insufficient conditions.")
            return false
        }
    }

    /**
     * The scope is set before collectValues because each delivery reads bluetoothScope when a
     * value arrives.
     */
    private fun initializeBluetoothWork(scan: Boolean) {
        // Re-initialize bluetooth scope.
        bluetoothScope = CoroutineScope(Dispatchers.IO)

        // Collect values from Bluetooth Encoder.
        collectValues()
        Log.d(TAG, "Bluetooth Work Initialized. Scan: $scan")
        // Runs after the collectors are requested, so discovered encoders have a handler to go to.
        if (scan) scanEncoders()
    }


    private fun continueBluetoothWork() {
        // Re-initialize bluetooth scope.
        bluetoothScope = CoroutineScope(Dispatchers.IO)
    }

    /**
     * Determines whether Bluetooth is enabled on the device.
     *
     * @return True if an encoder manager is available and Bluetooth is enabled, false otherwise.
     */
    fun isBluetoothEnabled(): Boolean {
        // Without an encoder manager this reports false even if the adapter itself is on.
        if (bluetoothEncoderManager == null) return false
        val isEnabled = BluetoothUtils.isBluetoothEnabled()
        Log.d(TAG, "Bluetooth Enabled: $isEnabled")
        return isEnabled
    }

    /* Encoder information. ====================================================================== */

    fun encoderName(encoderMACAddress: String): String? {
        return bluetoothEncoderManager?.peripheralInfo(encoderMACAddress)?.name
    }

    fun bluetoothState(): BluetoothState {
        return bluetoothUtils.bluetoothState()
    }

    /* Running training sets. ==================================================================== */

    /**
     * Starts a training set for a specified encoder with the provided training parameters.
     *
     * @param encoderMACAddress The MAC address of the encoder.
     * @param trainingSetParameters The parameters for the training set.
     */
    fun startTrainingSet(
        encoderMACAddress: String,
        trainingSetParameters: TrainingSetParameters
    ) {
        // With no manager the call does nothing and raises no error.
        if (bluetoothEncoderManager == null) return
        bluetoothEncoderManager?.startTrainingSet(encoderMACAddress, trainingSetParameters)
    }

    /**
     * Ends the training set for the specified encoder.
     *
     * This function delegates the end of the training set to the `bluetoothEncoderManager`
     * by calling its `endTrainingSet` method with the provided MAC address of the encoder.
     *
     * @param encoderMACAddress The MAC address of the encoder for which the training set will be ended.
     */
    fun endTrainingSet(
        encoderMACAddress: String
    ) {
        bluetoothEncoderManager?.endTrainingSet(encoderMACAddress)
    }

    /* Connection with encoders. ================================================================= */
    /**
     * Scans for connectable Bluetooth Encoders.
     */
    fun scanEncoders() {
        Log.d(TAG, "Scanning Encoders...")
        bluetoothEncoderManager?.scan()
    }

    /**
     * Disconnects from the Bluetooth encoder if an encoder manager is available.
     */
    fun disconnectEncoder(
        encoderMACAddress: String
    ) {
        if (bluetoothEncoderManager == null) {
            return
        }

        // Disconnect from a connected encoder.
        bluetoothEncoderManager?.cancelEncoderConnection(encoderMACAddress)
    }

    /**
     * Connects to the Bluetooth Encoder with the specified MAC address, disconnecting any other encoders.
     *
     * @param encoderMACAddress The MAC address of the encoder to connect to.
     */
    fun connectToEncoderDisconnectingOthers(encoderMACAddress: String) {
        // Any failure in disconnecting or connecting is logged and reported here and not rethrown.
        // The report carries only the message text.
        try {
            // Disconnecting before connecting leaves the selected encoder as the only one
            // connected.
            if (bluetoothEncoderManager == null) return
            // Disconnect from any existing encoder.
            bluetoothEncoderManager?.disconnectEncoders()
            // Connect to the selected encoder.
            bluetoothEncoderManager?.connectToEncoder(encoderMACAddress)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Error during Bluetooth connection: ${e.message}")
            Firebase.crashlytics.recordException(Exception("Error during Bluetooth connection: ${e.message}"))
        }
    }

    /**
     * Connects to the Bluetooth Encoder with the specified MAC address.
     *
     * @param encoderMacAddress The MAC address of the encoder to connect to.
     */
    fun connectToEncoder(encoderMacAddress: String) {
        bluetoothEncoderManager?.connectToEncoder(encoderMacAddress)
    }

    /**
     * Cancels the connection to the Bluetooth Encoder with the given MAC address.
     *
     * @param encoderMacAddress The MAC address of the encoder to disconnect from.
     */
    fun cancelEncoderConnection(encoderMacAddress: String) {
        bluetoothEncoderManager?.cancelEncoderConnection(encoderMacAddress)
    }

    /**
     * Pauses Bluetooth work by cancelling the active Bluetooth scope.
     *
     * This function checks if there is an active Bluetooth scope. If so, it cancels the scope to pause any ongoing Bluetooth operations.
     */
    fun pauseBluetoothWork() {
        // Copied to a local so the null check and the cancel act on the same scope.
        val currentBluetoothScope = bluetoothScope
        if (currentBluetoothScope != null) {
            if (currentBluetoothScope.isActive) {
                currentBluetoothScope.cancel("Activity is paused")
            }
        }
    }

    /**
     * Removes callbacks from the Bluetooth Encoder.
     */
    private fun removeCallbacks() {
        bluetoothEncoderManager?.encoderUpdateValueCollector?.removeCallback(getEncoderValueCallbackID())
        bluetoothEncoderManager?.encoderConnectionStateCollector?.removeCallback(getConnectionStateCallbackID())
        bluetoothEncoderManager?.discoveredEncodersCollector?.removeCallback(getDiscoveredEncodersCallbackID())
    }

    /**
     * Cleans up Bluetooth work by pausing Bluetooth work and removing callbacks.
     */
    fun cleanUpBluetoothWork() {
        // Pausing first stops delivery of any value already in flight before the callbacks are
        // unregistered.
        pauseBluetoothWork()
        removeCallbacks()
    }

    /**
     * Collects values from Bluetooth Encoder and handles connection state changes.
     */
    fun collectValues() {
        if (bluetoothEncoderManager == null) return
        // Collect updated values.
        vmScope.launch {
            // Collection runs in vmScope, but each value is handed on through bluetoothScope.
            // After pauseBluetoothWork cancels that scope, or while it is null, values are still
            // collected but dropped instead of delivered, until startBluetoothWork installs a new
            // scope.
            bluetoothEncoderManager?.encoderUpdateValueCollector?.collect(getEncoderValueCallbackID()) { updatedValue ->
                bluetoothScope?.launch(Dispatchers.Main) {
                    Log.v(TAG, "Updated value: $updatedValue")
                    onEncoderValueUpdated(updatedValue)
                }
            }
        }
        // Collect encoder connection state changes.
        vmScope.launch {
            bluetoothEncoderManager?.encoderConnectionStateCollector?.collect(getConnectionStateCallbackID()) { encoderConnectionState ->
                bluetoothScope?.launch(Dispatchers.Main) {
                    Log.v(TAG, "Encoder connection updated: $encoderConnectionState")
                    onEncoderConnectionStateChanged(encoderConnectionState)
                }
            }
        }
        // Collect discovered Encoders.
        vmScope.launch {
            bluetoothEncoderManager?.discoveredEncodersCollector?.collect(getDiscoveredEncodersCallbackID()) { encoders ->
                bluetoothScope?.launch(Dispatchers.Main) {
                    Log.v(TAG, "Encoders found! $encoders")
                    onEncodersDiscovered(encoders)
                }
            }
        }
    }

    /**
     * Checks if there are any connected encoders.
     *
     * @return True if there are connected encoders, false otherwise.
     */
    fun hasConnectedEncoder(): Boolean {
        // Treats a missing manager as having no connected encoder.
        return bluetoothEncoderManager?.hasConnectedEncoders() ?: false
    }

    /**
     * Retrieves the set of connected encoders.
     *
     * @return The set of connected encoders, or an empty set if no encoders are connected.
     */
    fun connectedEncoders(): SortedSet<BluetoothEncoder> {
        // An empty TreeSet keeps the return type non-null when no manager exists.
        return bluetoothEncoderManager?.connectedEncoders() ?: TreeSet()
    }

    /**
     * Retrieves the first connected encoder.
     *
     * @return The first connected encoder, or null if no encoders are connected.
     */
    fun connectedEncoder(): BluetoothEncoder? {
        // firstOrNull takes the lowest encoder in the set's sort order. Any Throwable, not only
        // Exception, is reported and turned into null.
        return try {
            bluetoothEncoderManager?.connectedEncoders()?.firstOrNull()
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            null
        }
    }

    /**
     * Retrieves the connected encoder with the specified MAC address.
     *
     * @param encoderMACAddress The MAC address of the encoder to retrieve.
     * @return The connected encoder with the specified MAC address, or null if no such encoder is found.
     */
    fun connectedEncoderForMACAddress(encoderMACAddress: String): BluetoothEncoder? {
        // Returns null both when no manager exists and when no connected encoder has this MAC
        // address.
        return bluetoothEncoderManager?.connectedEncoders()
            ?.find { it.macAddress == encoderMACAddress }
    }

    /**
     * Automatically reconnects to a Bluetooth peripheral identified by its MAC address.
     *
     * @param encoderMACAddress The MAC address of the Bluetooth peripheral to reconnect to.
     */
    fun automaticallyReconnectToEncoder(encoderMACAddress: String) {
        bluetoothEncoderManager?.automaticallyReconnectToPeripheral(encoderMACAddress)
    }

    /**
     * Abstract function to handle value updates from Bluetooth Encoder.
     *
     * @param updatedValue The updated value from Bluetooth Encoder.
     */
    abstract fun onEncoderValueUpdated(updatedValue: EncoderUpdateValueState)

    /**
     * Abstract function to handle connection state changes from Bluetooth Encoder.
     *
     * @param connectionState The new connection state of the Bluetooth Encoder.
     */
    abstract fun onEncoderConnectionStateChanged(connectionState: EncoderConnectionState)

    /**
     * Abstract function to handle discovered Bluetooth Encoders.
     *
     * @param encoders The set of discovered Bluetooth Encoders.
     */
    abstract fun onEncodersDiscovered(encoders: SortedSet<DiscoveredBluetoothEncoder>)

    /**
     * Generates the encoder value collector's callback ID from the instance ID.
     */
    private fun getEncoderValueCallbackID(): String {
        // The three IDs must match the ones removeCallbacks passes, so both sides build them here.
        // For example, an identity hash of 12345 gives "123451", "123452" and "123453", one per
        // collector.
        return "${getInstanceId()}1"
    }

    /**
     * Generates the connection state collector's callback ID from the instance ID.
     */
    private fun getConnectionStateCallbackID(): String {
        return "${getInstanceId()}2"
    }

    /**
     * Generates the discovered encoders collector's callback ID from the instance ID.
     */
    private fun getDiscoveredEncodersCallbackID(): String {
        return "${getInstanceId()}3"
    }

    /**
     * Retrieves the instance ID from the identity hash code of the current instance.
     *
     * @return The instance ID as an integer.
     */
    private fun getInstanceId(): Int {
        // The ID is tied to this object, so separate implementers register separate callbacks on
        // the shared manager.
        return System.identityHashCode(this)
    }

    companion object {
        private const val TAG = "BlueUtilMang"
    }

}
