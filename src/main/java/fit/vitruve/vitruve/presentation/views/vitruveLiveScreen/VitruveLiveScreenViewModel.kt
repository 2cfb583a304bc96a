/*
 * Drives the live training screen: it receives encoder Bluetooth callbacks, turns each repetition
 * into a stored NewTrainingRepetition with an estimated one-rep max, and exposes screen state and
 * an mm:ss stopwatch through LiveData. A Repetition event only holds the repetition as pending,
 * and the TeethDistanceInCentimeters event that follows is what records it. setInfo has to run
 * before startTrainingSet or any encoder event, because the lateinit and notNull fields it fills
 * throw when read unset.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.common.base.Stopwatch
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderMetricForDisplay
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetition
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetitionPhase
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.mappers.TrainingRepetitionMapper
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.presentation.utils.BluetoothUtilitiesManager
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.SortedSet
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList

class VitruveLiveScreenViewModel(
    localizedUnitConverter: LocalizedUnitConverter,
    override val bluetoothUtils: BluetoothUtils
) : VitruveViewModel(localizedUnitConverter), BluetoothUtilitiesManager {

    override var bluetoothScope: CoroutineScope? = null

    /**
     * Pending repetition: Repetition events write it and TeethDistanceInCentimeters events read
     * it.
     */
    private var lastEncoderRepetition: EncoderRepetition? = null
    /**
     * Recorded repetitions, kept in the order their teeth-distance events arrived.
     */
    private var repetitions: MutableList<NewTrainingRepetition> = mutableListOf()

    private lateinit var exercise: Exercise
    private lateinit var liftWeightInKilograms: BigDecimal
    /**
     * Delegates.notNull throws IllegalStateException if this is read before setInfo assigns it.
     */
    private var saveEccentricRepetitions by Delegates.notNull<Boolean>()
    /**
     * Called again on every teeth-distance event, so readiness is checked at the moment each
     * repetition would be recorded.
     */
    private lateinit var isAthleteReady: () -> Boolean

    /**
     * Returns the list through toImmutableList, so callers get a list they cannot add to.
     */
    fun getRepetitions() = repetitions.toImmutableList()

    /**
     * Fills every field the encoder handlers read, so it must run before startTrainingSet and
     * before encoder callbacks begin.
     */
    fun setInfo(
        exercise: Exercise,
        liftWeightInKilograms: BigDecimal,
        saveEccentricRepetitions: Boolean,
        isAthleteReady: () -> Boolean
    ) {
        this.exercise = exercise
        this.liftWeightInKilograms = liftWeightInKilograms
        this.saveEccentricRepetitions = saveEccentricRepetitions
        this.isAthleteReady = isAthleteReady
    }

    fun startTrainingSet(encoderMACAddress: String) {
        val rangeOfMotionInCentimeters = exercise.rangeOfMotionROM

        // The when covers both enum values, so each user preference maps to exactly one metric
        // that the encoder displays.
        val encoderMetricForDisplay: EncoderMetricForDisplay = when (sessionData.user.mainVelocityMetric) {
            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> EncoderMetricForDisplay.MEAN_PROPULSIVE_VELOCITY_MPV
            MainVelocityMetric.AVERAGE_VELOCITY -> EncoderMetricForDisplay.MEAN_VELOCITY_MV
        }

        val trainingSetParameters = TrainingSetParameters(
            exerciseROM = rangeOfMotionInCentimeters,
            displaysEccentricRepetition = saveEccentricRepetitions,
            displayedMetric = encoderMetricForDisplay
        )

        // Passes the address and built parameters to the two-argument startTrainingSet overload.
        startTrainingSet(encoderMACAddress, trainingSetParameters)
    }

    override fun onEncoderValueUpdated(updatedValue: EncoderUpdateValueState) {
        // Battery, set start and end, firmware, UUID and secret-key events leave the pending
        // repetition and screen state unchanged.
        when (updatedValue) {
            is EncoderUpdateValueState.BatteryLevel,
            is EncoderUpdateValueState.BeginningTrainingSet,
            is EncoderUpdateValueState.EndTrainingSet,
            is EncoderUpdateValueState.FirmwareVersion,
            is EncoderUpdateValueState.UuidDecoded -> return
            is EncoderUpdateValueState.Repetition -> {
                Log.i(TAG, updatedValue.repetition.toString())
                // An eccentric repetition that is not saved clears the pending repetition
                lastEncoderRepetition = when (updatedValue.repetition.phase) {
                    // A concentric repetition always replaces whatever repetition was pending.
                    EncoderRepetitionPhase.CONCENTRIC -> {
                        updatedValue.repetition
                    }

                    EncoderRepetitionPhase.ECCENTRIC -> {
                        if (saveEccentricRepetitions) {
                            updatedValue.repetition
                        } else {
                            null
                        }
                    }
                }
            }
            is EncoderUpdateValueState.SecretKeyWritten -> return
            is EncoderUpdateValueState.TeethDistanceInCentimeters -> {
                // Local copy so the mutable property can be smart-cast to non-null; with nothing
                // pending, the teeth distance is dropped.
                val lastEncoderRepetition = lastEncoderRepetition
                    ?: return

                // A pending eccentric repetition goes on only when eccentric repetitions are being
                // saved.
                if (lastEncoderRepetition.phase == EncoderRepetitionPhase.ECCENTRIC) {
                    if (!saveEccentricRepetitions)
                        return
                }

                // When the athlete is not ready, the repetition is not added and the screen is
                // told a repetition came too early.
                val isAthleteReady = isAthleteReady()
                if (!isAthleteReady) {
                    _vitruveLiveScreenState.value =
                        VitruveLiveScreenState.RepetitionDetectedWhenNotReady
                    return
                }

                // Prefers the first formula marked favourite, else the first formula; formulas [A,
                // B(fav)] give B, [A, C] give A, and an empty list gives null.
                val favouriteFormula: ExerciseFormula? =
                    exercise.formulas.firstOrNull { it.isFavourite } ?: exercise.formulas.firstOrNull()

                val oneRepetitionMax: BigDecimal? = if (favouriteFormula != null) {
                    // Always estimates from mean propulsive velocity, even when the displayed
                    // metric is mean velocity.
                    TrainingUtils.calculateOneRepMaxConsideringVelocityLimits(
                        velocity = lastEncoderRepetition.meanPropulsiveVelocityMPV,
                        liftWeightInKilograms = liftWeightInKilograms,
                        exerciseFormula = favouriteFormula,
                        velocityThresholdOneRepMax =  exercise.oneRepMaxVelocityThreshold
                    )
                } else {
                    null
                }

                val repetitionEntity: NewTrainingRepetition = TrainingRepetitionMapper.encoderRepetitionToEntity(
                    encoderRepetition = lastEncoderRepetition,
                    teethDistanceInCentimeters = updatedValue.teethDistance,
                    oneRepMax = oneRepetitionMax,
                )

                // Appended before the state is posted, so getRepetitions already includes the
                // repetition that the RepetitionDecoded state announces.
                repetitions.add(repetitionEntity)

                Log.i(TAG, repetitionEntity.toString())

                _vitruveLiveScreenState.value = VitruveLiveScreenState.RepetitionDecoded(repetitionEntity)
            }
        }
    }

    /**
     * ConnectionFailed and Disconnected both show as EncoderDisconnected; only
     * EncoderWithSecretKeyConnected reports EncoderConnected, and ConnectionEstablished changes
     * nothing.
     */
    override fun onEncoderConnectionStateChanged(connectionState: EncoderConnectionState) {
        when (connectionState) {
            is EncoderConnectionState.ConnectionEstablished -> {}
            is EncoderConnectionState.ConnectionFailed -> {
                _vitruveLiveScreenState.value = VitruveLiveScreenState.EncoderDisconnected
            }
            is EncoderConnectionState.Disconnected -> {
                _vitruveLiveScreenState.value = VitruveLiveScreenState.EncoderDisconnected
            }
            is EncoderConnectionState.EncoderWithSecretKeyConnected -> {
                _vitruveLiveScreenState.value = VitruveLiveScreenState.EncoderConnected
            }
        }
    }

    override fun onEncodersDiscovered(encoders: SortedSet<DiscoveredBluetoothEncoder>) {}

    /**
     * Set with value, so it must be written on the main thread, as the Bluetooth callbacks here
     * do.
     */
    private val _vitruveLiveScreenState = MutableLiveData<VitruveLiveScreenState>()
    val vitruveLiveScreenState: LiveData<VitruveLiveScreenState> = _vitruveLiveScreenState

    /**
     * lateinit: calling stopRecordStopwatch before startRecordStopwatch throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stopwatch: Stopwatch
    private val _recordStopwatchTime = MutableLiveData<String>()
    val recordStopwatchTime: LiveData<String> = _recordStopwatchTime
    fun startRecordStopwatch() {
        stopwatch = Stopwatch.createStarted()
        postRecordTime()
    }

    fun stopRecordStopwatch() {
        if (stopwatch.isRunning) {
            stopwatch.stop()
            // Formatting 0 ms in UTC resets the display to 00:00 once the stopwatch stops.
            _recordStopwatchTime.value = SimpleDateFormat("mm:ss", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(0)
        }
    }

    /**
     * Each call launches one coroutine that posts the elapsed time, waits a second, and launches
     * the next tick while the stopwatch runs. With UTC, 75,300 ms formats as "01:15", and since mm
     * has only two fields, 3,600,000 ms shows as "00:00".
     */
    private fun postRecordTime() {
        viewModelScope.launch(Dispatchers.Main) {
            val elapsedTime = stopwatch.elapsed(TimeUnit.MILLISECONDS)
            _recordStopwatchTime.value =
                SimpleDateFormat("mm:ss", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(elapsedTime)
            // Stopping the stopwatch ends the chain at this check, so nothing overwrites the 00:00
            // set by stopRecordStopwatch.
            delay(1000)
            if (stopwatch.isRunning)
                postRecordTime()
        }
    }

    /**
     * Exposes the ViewModel's own scope as vmScope.
     */
    override val vmScope: CoroutineScope
        get() = viewModelScope

    companion object {
        /**
         * Tag for the Log.i calls that print every raw and recorded repetition.
         */
        const val TAG = "VitruveLiveVM"
    }
}
