/*
 * Drives an encoder picker screen: Bluetooth callbacks from BluetoothUtilitiesManager are turned
 * into EncoderSelectorState values on encoderSelectorState, and two network calls, a device lookup
 * by uuid and the registration of a connected encoder, post ResultWithError outcomes to their own
 * LiveData. Callback handlers assign with .value, which LiveData only allows on the main thread.
 * Network work runs on Dispatchers.IO and therefore uses postValue. Automatic reconnection is
 * armed by automaticallyReconnectToEncoder, acted on at each discovery batch and disarmed only by
 * doNotAutomaticallyConnectToEncoder.
 */
package fit.vitruve.vitruve.presentation.views.encoderSelector

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fit.vitruve.vitruve.data.models.encoder.EncoderEntity
import fit.vitruve.vitruve.data.models.errors.DeviceDataError
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.domain.useCases.encoderAnalytics.createDevice.CreateDeviceUseCase
import fit.vitruve.vitruve.domain.useCases.encoderAnalytics.getDevice.GetDeviceByUuidUseCase
import fit.vitruve.vitruve.presentation.models.EncoderSelectorState
import fit.vitruve.vitruve.presentation.utils.BluetoothUtilitiesManager
import fit.vitruve.vitruve.presentation.utils.ResultWithError

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.SortedSet

class EncoderSelectorViewModel (
    override val bluetoothUtils: BluetoothUtils,
    private val getDeviceByUuidUseCase: GetDeviceByUuidUseCase,
    private val createDeviceUseCase: CreateDeviceUseCase
): ViewModel(), BluetoothUtilitiesManager {

    /**
     * While non-null, every onEncodersDiscovered call passes this address to connectToEncoder, so
     * reconnection keeps being attempted on each batch until doNotAutomaticallyConnectToEncoder
     * clears it.
     */
    private var encoderMACAddressToAutomaticallyReconnect: String? = null

    override var bluetoothScope: CoroutineScope? = null
    /**
     * Backed by viewModelScope, so anything launched through vmScope is cancelled when the view
     * model is cleared.
     */
    override val vmScope: CoroutineScope
        get() = viewModelScope
    private val _encoderSelectorState: MutableLiveData<EncoderSelectorState> = MutableLiveData()
    val encoderSelectorState: LiveData<EncoderSelectorState> = _encoderSelectorState
    private val _getInfoResult: MutableLiveData<ResultWithError<EncoderEntity, Int>> = MutableLiveData()
    val getInfoResult: LiveData<ResultWithError<EncoderEntity, Int>>
    = _getInfoResult
    private val _saveEncoderResult: MutableLiveData<ResultWithError<EncoderEntity, Int>> = MutableLiveData()
    var isDialogCloseEnable: Boolean = true

    /**
     * Hands out the mutable holder typed as read-only LiveData, so observers cannot post results
     * themselves.
     */
    fun getSaveEncoderResult(): LiveData<ResultWithError<EncoderEntity, Int>> {
        return _saveEncoderResult
    }


    /**
     * Only battery, repetition and decoded-uuid updates change the screen state; firmware updates
     * and any other variant are ignored, and a detected repetition tells the view to dismiss
     * itself.
     */
    override fun onEncoderValueUpdated(updatedValue: EncoderUpdateValueState) {
        when (updatedValue) {
            is EncoderUpdateValueState.BatteryLevel -> {
                _encoderSelectorState.value = EncoderSelectorState.BatteryLevelUpdated(updatedValue.batteryLevel)
            }
            is EncoderUpdateValueState.FirmwareVersion -> {
            }
            is EncoderUpdateValueState.Repetition -> {
                _encoderSelectorState.value =
                    EncoderSelectorState.RepetitionDetectedShouldDismissView
            }
            is EncoderUpdateValueState.UuidDecoded -> {
                _encoderSelectorState.value = EncoderSelectorState.UuidDecrypted(updatedValue.uuid, updatedValue.encoderMACAddress)
            }
            else -> {}
        }
    }

    /**
     * A plain ConnectionEstablished emits nothing; the screen only treats an encoder as connected
     * once the secret-key connection is reported.
     */
    override fun onEncoderConnectionStateChanged(connectionState: EncoderConnectionState) {
        when (connectionState) {
            is EncoderConnectionState.ConnectionEstablished -> {}
            is EncoderConnectionState.EncoderWithSecretKeyConnected -> {
                _encoderSelectorState.value = EncoderSelectorState.EncoderWithSecretKeyConnected(connectionState.encoderMACAddress)
            }
            is EncoderConnectionState.ConnectionFailed -> {
                _encoderSelectorState.value = EncoderSelectorState.EncoderConnectionFailed(connectionState.encoderMACAddress)
            }
            is EncoderConnectionState.Disconnected -> {
                _encoderSelectorState.value = EncoderSelectorState.EncoderDisconnected(connectionState.encoderMACAddress)
            }
        }
    }

    /**
     * The discovered set is published before any reconnect attempt, so the list is shown even if
     * connecting fails.
     */
    override fun onEncodersDiscovered(encoders: SortedSet<DiscoveredBluetoothEncoder>) {
        _encoderSelectorState.value = EncoderSelectorState.EncodersDiscovered(encoders)
        this.encoderMACAddressToAutomaticallyReconnect?.let {
            connectToEncoder(it)
        }
    }

    override fun automaticallyReconnectToEncoder(encoderMACAddress: String) {
        // Without an encoder manager the address is not stored either, so later discoveries will
        // not try to reconnect to it.
        if (bluetoothEncoderManager == null) return
        encoderMACAddressToAutomaticallyReconnect = encoderMACAddress
        bluetoothEncoderManager?.automaticallyReconnectToPeripheral(encoderMACAddress)
    }

    fun doNotAutomaticallyConnectToEncoder() {
        encoderMACAddressToAutomaticallyReconnect = null
    }

    fun getDeviceData(token: String, uuid: String) {
        // Failures are logged and posted to getInfoResult as an Error with DEFAULT_CODE.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = getDeviceByUuidUseCase.execute(token, uuid)
                _getInfoResult.postValue(ResultWithError.Success(result))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e(TAG, e.toString())
                _getInfoResult.postValue(ResultWithError.Error(DEFAULT_CODE))
            }
        }
    }


    /**
     * Registers the encoder identified by macAddress under the given uuid as an unconfigured
     * device; the encoder is looked up twice among connectedEncoders(), once for firmware and once
     * for its name.
     */
    fun saveEncoderInfo(token: String, macAddress: String, uuid: String){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // With no connected encoder matching, firmware becomes "" and gradingPin null;
                // slice(IntRange(8,10)) takes three characters, so characters "042" at indexes 8
                // to 10 give 42, while a shorter name or non-digits throw and end as DEFAULT_CODE.
                val firmware =
                    connectedEncoders().find { it.macAddress == macAddress }?.firmwareVersion?.convertVersionToString() ?: ""
                // Grading pin is read from characters 8..10 of the encoder name
                val nameEncoder =
                    connectedEncoders().find { it.macAddress == macAddress }?.name?.slice(IntRange(8,10))
                        ?.toInt()
                val device = EncoderEntity(
                    name = null,
                    location = null,
                    uuid = uuid,
                    alias = null,
                    iconId = null,
                    configured = false,
                    firmware = firmware,
                    gradingPin = nameEncoder
                )
                val result = createDeviceUseCase.execute(token, device)
                _saveEncoderResult.postValue(ResultWithError.Success(result))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Only the duplicate-uuid error gets its own code (1); every other failure,
                // including name parsing and network errors, is reported as DEFAULT_CODE (0).
                when (e) {
                    is DeviceDataError.AlreadyExistsDeviceWithSameUUid -> {
                        _saveEncoderResult.postValue(ResultWithError.Error(ALREADY_EXISTS_DEVICE_WITH_SAME_UUID_CODE))
                    }

                    else -> {
                        _saveEncoderResult.postValue(ResultWithError.Error(DEFAULT_CODE))
                    }
                }
            }
        }
    }

    /**
     * The codes are the Int payload of ResultWithError.Error and are public so observers of
     * getInfoResult and getSaveEncoderResult can tell the cases apart.
     */
    companion object {
        private const val TAG = "EncoderSelectorVM"
        const val ALREADY_EXISTS_DEVICE_WITH_SAME_UUID_CODE = 1
        const val DEFAULT_CODE = 0
    }

}
