/*
 * Receives encoder callbacks through the BluetoothUtilitiesManager contract and turns some of them
 * into NewTrainingEncoderState values, which it publishes through a LiveData for the UI to
 * observe. Each update replaces the previously posted state, so observers see only the latest one.
 * Coroutine work started through the manager uses this ViewModel's viewModelScope.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.newTraining

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.presentation.models.NewTrainingEncoderState
import fit.vitruve.vitruve.presentation.utils.BluetoothUtilitiesManager
import kotlinx.coroutines.CoroutineScope
import java.util.SortedSet

class NewTrainingViewModel
constructor(
    override val bluetoothUtils: BluetoothUtils
): ViewModel(), BluetoothUtilitiesManager {
    companion object {
        private const val TAG = "NewTraining"
    }

    // Starts as null and is never assigned in this class.
    override var bluetoothScope: CoroutineScope? = null

    private val _newTrainingEncoderState = MutableLiveData<NewTrainingEncoderState>()

    /**
     * LiveData that will be used to monitor more generic encoder state changes and map those
     * states to their appropriate [NewTrainingEncoderState].
     */
    val newTrainingEncoderState: LiveData<NewTrainingEncoderState> = _newTrainingEncoderState

    // Backed by viewModelScope, so coroutines launched through it are cancelled when the ViewModel
    // is cleared.
    override val vmScope: CoroutineScope
        get() = viewModelScope

    // Every value update, including a firmware version, is ignored and posts no state.
    override fun onEncoderValueUpdated(updatedValue: EncoderUpdateValueState) {
        when (updatedValue) {
            is EncoderUpdateValueState.FirmwareVersion -> {  }
            else -> { }
        }
    }

    // ConnectionEstablished posts nothing. Disconnected and ConnectionFailed both map to
    // EncoderDisconnected with the same MAC address, so observers cannot tell the two apart.
    override fun onEncoderConnectionStateChanged(connectionState: EncoderConnectionState) {
        when (connectionState) {
            is EncoderConnectionState.ConnectionEstablished -> { }
            is EncoderConnectionState.EncoderWithSecretKeyConnected -> {
                // Assigning value directly must happen on the main thread, because LiveData throws
                // when setValue is called from any other thread.
                _newTrainingEncoderState.value = NewTrainingEncoderState.EncoderWithSecretKeyConnected(
                    connectionState.encoderMACAddress
                )
            }
            is EncoderConnectionState.Disconnected -> {
                _newTrainingEncoderState.value = NewTrainingEncoderState.EncoderDisconnected(
                    connectionState.encoderMACAddress
                )
            }
            is EncoderConnectionState.ConnectionFailed -> {
                _newTrainingEncoderState.value = NewTrainingEncoderState.EncoderDisconnected(
                    connectionState.encoderMACAddress
                )
            }
        }
    }

    // The whole sorted set is passed on unchanged as a single state.
    override fun onEncodersDiscovered(encoders: SortedSet<DiscoveredBluetoothEncoder>) {
        _newTrainingEncoderState.value = NewTrainingEncoderState.EncodersDiscovered(encoders)
    }
}
