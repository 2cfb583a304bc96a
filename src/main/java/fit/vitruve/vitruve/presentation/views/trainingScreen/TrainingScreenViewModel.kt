/*
 * Turns callbacks from a Bluetooth encoder into TrainingScreenState values posted on LiveData, and
 * keeps a list of the repetitions it decodes. setInfo must run first, because the exercise, the
 * lifted weight and the eccentric flag are read when a set starts and when repetitions are
 * processed. A Repetition update only stores the pending encoder repetition. The
 * TeethDistanceInCentimeters update that follows combines it with the exercise's formula into a
 * NewTrainingRepetition, appends it and emits it. The formatting helpers pass SI values to the
 * inherited convertAndFormat for speech and chart labels.
 */
package fit.vitruve.vitruve.presentation.views.trainingScreen

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.domain.bluetooth.BluetoothUtils
import fit.vitruve.vitruve.domain.models.bluetooth.DiscoveredBluetoothEncoder
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderConnectionState
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderMetricForDisplay
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetition
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetitionPhase
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderUpdateValueState
import fit.vitruve.vitruve.domain.models.bluetooth.TrainingSetParameters
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.domain.models.mappers.TrainingRepetitionMapper
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.presentation.models.TrainingScreenState
import fit.vitruve.vitruve.presentation.utils.BluetoothUtilitiesManager
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource
import fit.vitruve.vitruve.presentation.utils.VitruveViewModel
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date
import java.util.SortedSet

import kotlinx.coroutines.CoroutineScope

import kotlin.properties.Delegates

/**
 * The overridden members come from the BluetoothUtilitiesManager and VitruveViewModel supertypes,
 * which route encoder events into the callbacks below.
 */
class TrainingScreenViewModel(
        override val bluetoothUtils: BluetoothUtils,
        localizedUnitConverter: LocalizedUnitConverter,
) : VitruveViewModel(localizedUnitConverter), BluetoothUtilitiesManager {
    /**
     * Backed by viewModelScope, so coroutines launched through it are cancelled when the view
     * model is cleared.
     */
    override val vmScope: CoroutineScope
        get() = this.viewModelScope


    /**
     * lateinit, so any read before setInfo throws UninitializedPropertyAccessException.
     */
    private lateinit var exercise: Exercise

    /**
     * The getter reads the backing field on every access, so after resetLiveData a caller must
     * fetch this property again to observe the new instance.
     */
    val trainingScreenState: LiveData<TrainingScreenState>
        get() = _trainingScreenState
    /**
     * Declared var only so resetLiveData can swap in a new instance.
     */
    private var _trainingScreenState = MutableLiveData<TrainingScreenState>()

    private lateinit var liftWeightInKilograms: BigDecimal
    /**
     * The notNull delegate throws IllegalStateException if this is read before setInfo assigns it.
     */
    private var saveEccentricRepetitions: Boolean by Delegates.notNull()

    /**
     * Grows through repetition decoding, addRepetitions and mockRepetitions; nothing in this class
     * removes entries.
     */
    private val trainingRepetitions: ArrayList<NewTrainingRepetition> = ArrayList()

    /**
     * Holds the latest encoder repetition until its teeth distance arrives; null means the next
     * teeth distance update is ignored.
     */
    private var lastEncoderRepetition: EncoderRepetition? = null

    override var bluetoothScope: CoroutineScope? = null

    /**
     * Must be called before startTrainingSet or any teeth distance update, since both read these
     * fields.
     */
    fun setInfo(exercise: Exercise, liftWeightInKilograms: BigDecimal, saveEccentricRepetitions: Boolean) {
        this.exercise = exercise
        this.liftWeightInKilograms = liftWeightInKilograms
        this.saveEccentricRepetitions = saveEccentricRepetitions
    }

    /**
     * Replaces the state LiveData with a fresh, empty one.
     */
    fun resetLiveData() {
        // Observers still attached to the previous instance receive no further states.
        _trainingScreenState = MutableLiveData()
    }

    /**
     * Returns the internal list itself, typed read-only, so later additions are visible through
     * the returned reference.
     */
    fun savedRepetitions(): List<NewTrainingRepetition> {
        return trainingRepetitions
    }

    /**
     * Appends as given, with no check for duplicates.
     */
    fun addRepetitions(repetitions: List<NewTrainingRepetition>) {
        trainingRepetitions.addAll(repetitions)
    }

    /**
     * Delegates to TrainingUtils; the weight comes from the argument, not from the stored field.
     */
    fun power(velocity: BigDecimal, liftWeightInKilograms: BigDecimal): BigDecimal {
        return TrainingUtils.power(velocity, liftWeightInKilograms)
    }

    /**
     * Battery levels are forwarded at once, while repetition data is built in two steps: a
     * Repetition update, then a teeth distance update.
     */
    override fun onEncoderValueUpdated(updatedValue: EncoderUpdateValueState) {
        if (updatedValue is EncoderUpdateValueState.BatteryLevel) {
            _trainingScreenState.value = TrainingScreenState.BatteryLevelUpdated(updatedValue.batteryLevel)
        } else if (updatedValue is EncoderUpdateValueState.Repetition) {
            when (updatedValue.repetition.phase) {
                EncoderRepetitionPhase.CONCENTRIC -> lastEncoderRepetition = updatedValue.repetition
                // With saving off, an eccentric update clears any pending concentric repetition.
                // For example, concentric, then eccentric, then teeth distance yields no entry.
                EncoderRepetitionPhase.ECCENTRIC -> lastEncoderRepetition =
                        if (saveEccentricRepetitions) updatedValue.repetition else null
            }
        } else if (updatedValue is EncoderUpdateValueState.TeethDistanceInCentimeters) {
            // The pending repetition is not cleared here, so another teeth distance update before
            // the next Repetition update produces a second entry from the same data.
            lastEncoderRepetition?.let { concentricRepetition ->
                if (concentricRepetition.phase == EncoderRepetitionPhase.ECCENTRIC && !saveEccentricRepetitions)
                    // A return inside the inline let leaves onEncoderValueUpdated itself, so
                    // nothing is stored or emitted.
                    return
                // The favourite formula is preferred, then the first one. With an empty formula
                // list, formula stays null and the one-rep max becomes null.
                var formula = exercise.formulas.firstOrNull { it.isFavourite }
                if (formula == null)
                    formula = exercise.formulas.firstOrNull()

                // Chooses mean propulsive or average velocity according to the user's setting in
                // sessionData.
                val concentricRepetitionMainVelocity = TrainingUtils.mainVelocity(concentricRepetition, sessionData.user.mainVelocityMetric)

                // This is null when the exercise has no formula; the velocity threshold is passed
                // through to TrainingUtils.
                val oneRepMax: BigDecimal? = formula?.let {
                    TrainingUtils.calculateOneRepMaxConsideringVelocityLimits(
                            concentricRepetitionMainVelocity,
                            liftWeightInKilograms,
                            it,
                            exercise.oneRepMaxVelocityThreshold
                    )
                }

                // Merges the encoder's measurements, the teeth distance list and the estimated
                // one-rep max into the stored repetition model.
                val domainRepetition = TrainingRepetitionMapper.encoderRepetitionToEntity(
                        concentricRepetition,
                        updatedValue.teethDistance,
                        oneRepMax
                )

                // The repetition is appended before the state is emitted, so an observer calling
                // savedRepetitions sees it already included.
                trainingRepetitions.add(domainRepetition)
                _trainingScreenState.value = TrainingScreenState.RepetitionDecoded(domainRepetition, concentricRepetition.repetitionIndex)
            }
        }
    }

    /**
     * Each handled state carries the encoder MAC address into the matching screen state; any other
     * connection state emits nothing.
     */
    override fun onEncoderConnectionStateChanged(connectionState: EncoderConnectionState) {
        if (connectionState is EncoderConnectionState.ConnectionEstablished) {
            _trainingScreenState.value = TrainingScreenState.EstablishingEncoderConnection(connectionState.encoderMACAddress)
        } else if (connectionState is EncoderConnectionState.EncoderWithSecretKeyConnected) {
            _trainingScreenState.value = TrainingScreenState.EncoderWithSecretKeyConnected(connectionState.encoderMACAddress)
        } else if (connectionState is EncoderConnectionState.ConnectionFailed) {
            _trainingScreenState.value = TrainingScreenState.EncoderConnectionFailed(connectionState.encoderMACAddress)
        } else if (connectionState is EncoderConnectionState.Disconnected) {
            _trainingScreenState.value = TrainingScreenState.EncoderDisconnected(connectionState.encoderMACAddress)
        }
    }

    /**
     * Reads exercise and saveEccentricRepetitions, so setInfo must have run first.
     */
    fun startTrainingSet(encoderMACAddress: String) {
        startTrainingSet(
                encoderMACAddress,
                TrainingSetParameters(
                        exercise.rangeOfMotionROM,
                        saveEccentricRepetitions,
                        when (sessionData.user.mainVelocityMetric) {
                            // This when is an expression, so a new MainVelocityMetric constant
                            // will not compile until it is mapped to a display metric here.
                            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY ->
                                EncoderMetricForDisplay.MEAN_PROPULSIVE_VELOCITY_MPV
                            MainVelocityMetric.AVERAGE_VELOCITY ->
                                EncoderMetricForDisplay.MEAN_VELOCITY_MV
                        }
                )
        )
    }

    /**
     * Format the current range of motion for TextToSpeech.
     *
     * - Metric: with 0 maximum fraction digits.
     * - Imperial: with 2 maximum fraction digits.
     *
     * @param rangeOfMotionInCentimeters The value for the range of motion in centimeters.
     * @return A String value of the range of motion for TextToSpeech.
     */
    fun formatRangeOfMotionForTextToSpeech(rangeOfMotionInCentimeters: BigDecimal): String =
            convertAndFormat(
                    UnitWithValue.SILength(rangeOfMotionInCentimeters),
                    false,
                    maximumFractionDigits =
                    when (systemOfMeasurement) {
                        // The !! below throws NullPointerException if convertAndFormat returns
                        // null.
                        SystemOfMeasurement.METRIC -> 0
                        SystemOfMeasurement.IMPERIAL -> 2
                    }
            )!!

    /**
     * Format from Watts unit for power for TextToSpeech, with a maximum fraction digit of 0.
     *
     * @param powerInWatts The value for the power in Watts.
     * @return A String with the formatted power for TextToSpeech.
     */
    fun formatPowerForTextToSpeech(powerInWatts: BigDecimal): String =
            convertAndFormat(
                    UnitWithValue.SIPower(powerInWatts),
                    false,
                    maximumFractionDigits = 0
            )!!

    /**
     * Formatting speedInMetersPerSecond. Unit conversion depending on the system of measurement
     *
     * @param speedInMetersPerSecond The value for the velocity in meters per second.
     * @return A String with the formatted speed for TextToSpeech.
     */
    fun formatSpeedForTextToSpeech(speedInMetersPerSecond: BigDecimal): String =
            convertAndFormat(
                    UnitWithValue.SISpeed(speedInMetersPerSecond),
                    false,
                    maximumFractionDigits = 2
            )!!

    /**
     * Formats a speed value for the bar chart, with a maximum fraction digit of 1.
     *
     * @param speed The value for the velocity in meters per second.
     * @return A String with the formatted speed for the bar chart.
     */
    fun formatBarChartValueSpeed(speed: Float): String =
            convertAndFormat(
                    UnitWithValue.SISpeed(BigDecimal(speed.toString())),
                    false,
                    maximumFractionDigits = 1
            )!!

    /**
     * Adds three fixed concentric repetitions without an encoder. The first is emitted
     * immediately; the other two are each scheduled 500 ms after the call.
     */
    fun mockRepetitions() {
        val repetition = NewTrainingRepetition(
                rangeOfMotionROMLength = BigDecimal("89.31"),
                oneRepetitionMaximum1RMWeight = BigDecimal("50.3"),
                averageVelocity = BigDecimal("1.1"),
                meanPropulsiveVelocityMPV = BigDecimal("0.5"),
                peakVelocity = BigDecimal("1.3"),
                peakAcceleration = BigDecimal("1.1"),
                averageAcceleration = BigDecimal("0.4"),
                phase = RepetitionPhase.CONCENTRIC,
                teethDistance = listOf(1, 2, 3, 3),
                timestamp = Date()
        )

        trainingRepetitions.add(repetition)
        // Each mocked repetition is emitted with 0 as its repetition index.
        _trainingScreenState.value = TrainingScreenState.RepetitionDecoded(repetition, 0)

        // Schedules the second repetition and, nested inside it, the idle signal.
        Utils.runAfterDelay(500L) {
            val secondRepetition = NewTrainingRepetition(
                    rangeOfMotionROMLength = BigDecimal("90.32"),
                    oneRepetitionMaximum1RMWeight = BigDecimal("26.4"),
                    averageVelocity = BigDecimal("0.6"),
                    meanPropulsiveVelocityMPV = BigDecimal("1.2"),
                    peakVelocity = BigDecimal("0.4"),
                    peakAcceleration = BigDecimal("1.05"),
                    averageAcceleration = BigDecimal("0.9"),
                    phase = RepetitionPhase.CONCENTRIC,
                    teethDistance = listOf(1, 2, 3, 3),
                    timestamp = Date()
            )
            trainingRepetitions.add(secondRepetition)
            _trainingScreenState.value = TrainingScreenState.RepetitionDecoded(secondRepetition, 0)

            // Sets the idling resource idle about 1000 ms after mockRepetitions starts, once the
            // second repetition has been emitted.
            Utils.runAfterDelay(500L) {
                VitruveIdlingResource.setIdle(true)
            }
        }

        // Scheduled separately with the same 500 ms delay, so its order relative to the second
        // repetition depends on how runAfterDelay queues the two tasks.
        Utils.runAfterDelay(500L) {
            val thirdRepetition = NewTrainingRepetition(
                    rangeOfMotionROMLength = BigDecimal("34.34"),
                    oneRepetitionMaximum1RMWeight = BigDecimal("33.34"),
                    averageVelocity = BigDecimal("1.1"),
                    meanPropulsiveVelocityMPV = BigDecimal("1.0"),
                    peakVelocity = BigDecimal("1.1"),
                    peakAcceleration = BigDecimal("0.7"),
                    averageAcceleration = BigDecimal("0.6"),
                    phase = RepetitionPhase.CONCENTRIC,
                    teethDistance = listOf(1, 2, 3, 3),
                    timestamp = Date()
            )
            trainingRepetitions.add(thirdRepetition)
            _trainingScreenState.value = TrainingScreenState.RepetitionDecoded(thirdRepetition, 0)
        }
    }

    /**
     * Discovery results are not used on this screen; connection changes arrive through
     * onEncoderConnectionStateChanged.
     */
    override fun onEncodersDiscovered(encoders: SortedSet<DiscoveredBluetoothEncoder>) {
        // Do nothing
    }

    companion object {
        private const val TAG = "TrainingScreenVM"
    }
}
