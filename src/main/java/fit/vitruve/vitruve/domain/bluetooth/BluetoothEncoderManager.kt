/*
 * Declares the encoder contract: scanning, connecting and disconnecting by MAC address, querying
 * connected encoders, and starting and ending a training set. The scan, connection and set methods
 * return nothing. Their effects are reported as emissions on the three broadcast collectors, which
 * callers register on.
 */
package fit.vitruve.vitruve.domain.bluetooth

import com.welie.blessed.BluetoothPeripheral

import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters
import fit.vitruve.vitruve.domain.models.bluetooth.VitruveBluetoothPeripheral
import fit.vitruve.vitruve.domain.utils.vitruveFlow.VitruveFlowBroadcastCollector

import java.util.SortedSet

/**
 * Finds, connects and drives the velocity encoders over Bluetooth LE. Values, connection states and
 * discovered encoders reach the collectors registered on the three collectors.
 */
interface BluetoothEncoderManager {
    /**
     * Carries the values read from encoders, wrapped as EncoderUpdateValueState.
     */
    val encoderUpdateValueCollector: VitruveFlowBroadcastCollector<EncoderUpdateValueState>
    val encoderConnectionStateCollector: VitruveFlowBroadcastCollector<EncoderConnectionState>
    /**
     * Each emission is a whole SortedSet of discovered encoders, not a single newly found one.
     */
    val discoveredEncodersCollector: VitruveFlowBroadcastCollector<SortedSet<DiscoveredBluetoothEncoder>>

    fun restart()
    fun scan()
    fun stopScan()
    fun peripheralInfo(encoderMACAddress: String): VitruveBluetoothPeripheral?
    fun getPeripheralByMacAddress(encoderMACAddress: String): BluetoothPeripheral?
    fun connectedEncoders(): SortedSet<BluetoothEncoder>
    fun hasConnectedEncoders(): Boolean
    /**
     * The address is the key for every per-encoder call below.
     */
    fun connectToEncoder(encoderMACAddress: String)
    fun connectToEncoderStoppingScan(encoderMACAddress: String)
    fun automaticallyReconnectToPeripheral(encoderMACAddress: String)
    fun cancelEncoderConnection(encoderMACAddress: String)
    fun disconnectEncoders()
    /**
     * The only command that takes parameters. endTrainingSet identifies the encoder by address
     * alone.
     */
    fun startTrainingSet(encoderMACAddress: String, parameters: TrainingSetParameters)
    fun endTrainingSet(encoderMACAddress: String)
}
