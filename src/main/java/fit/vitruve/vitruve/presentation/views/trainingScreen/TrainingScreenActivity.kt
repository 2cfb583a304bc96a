/*
 * Runs a live training set: the view model decodes encoder repetitions and reports them, along
 * with connection and battery changes, as TrainingScreenState values that observeEncoderState
 * handles. Each repetition is added as a bar at its list index and given a matching colour from
 * the velocity zones or the fatigue threshold. The repetition's figures are shown and may be
 * spoken, beeped and logged to analytics. The view model's saved repetition list is the single
 * record; repetitionNumber and the chart's entry and colour lists must stay parallel to it.
 * Bluetooth work starts on resume, pauses on pause and is torn down on destroy. Finishing returns
 * the repetitions and encoder as the activity result.
 */
package fit.vitruve.vitruve.presentation.views.trainingScreen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.feedbackOptions.FeedbackOption
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.RepetitionPhase.CONCENTRIC
import fit.vitruve.vitruve.data.models.training.RepetitionPhase.ECCENTRIC
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.data.models.training.TrainingMetric.FATIGUE
import fit.vitruve.vitruve.data.models.training.TrainingMetric.MAIN_VELOCITY_METRIC
import fit.vitruve.vitruve.data.models.training.TrainingMetric.PEAK_FORCE
import fit.vitruve.vitruve.data.models.training.TrainingMetric.PEAK_POWER
import fit.vitruve.vitruve.data.models.training.TrainingMetric.PEAK_VELOCITY
import fit.vitruve.vitruve.data.models.training.TrainingMetric.POWER
import fit.vitruve.vitruve.data.models.training.TrainingMetric.ROM
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ActivityTrainingScreenBinding
import fit.vitruve.vitruve.domain.models.bluetooth.BluetoothEncoder
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.presentation.components.VitruveAlertDialogBuilder
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.TrainingScreenState
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.Utils
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.extensions.showError
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue.SILength
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue.SIPower
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue.SISpeed
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue.SIWeight
import fit.vitruve.vitruve.presentation.views.encoderSelector.EncoderSelectorDialogFragment
import fit.vitruve.vitruve.presentation.views.vitruveLiveScreen.VitruveLiveScreenIntent
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TrainingScreenActivity : VitruveActivity() {

    /**
     * Beeps are launched here rather than on the main thread, and onDestroy cancels this scope
     * before releasing the players, so a queued beep cannot start after teardown.
     */
    private val soundPlayerScope = CoroutineScope(Dispatchers.IO)

    private val trainingScreenViewModel by injectedViewModels<TrainingScreenViewModel>()

    /**
     * Count of repetitions the screen has shown so far. addRepetition increments it, and
     * reloadDataWithRepetitions resets it to the list size. setUpScreenForRepetition compares
     * against it to tell whether the repetition on screen is the latest one.
     */
    private var repetitionNumber = 0

    /**
     * Stays null when the engine reports a failed init, which makes speakRepetitionDetail return
     * without speaking.
     */
    private var textToSpeech: TextToSpeech? = null

    /**
     * Root binding, inflated on first access, which is the setContentView call in onCreate; the
     * training views live in its nested content layout below.
     */
    private val _binding by lazy { ActivityTrainingScreenBinding.inflate(layoutInflater) }
    private val binding by lazy { _binding.layoutTrainingScreenContent }
    /**
     * Parsed lazily from the launching intent; exercise, weight, fatigue, zone, metric and
     * feedback settings all come from here.
     */
    private val intentData by lazy { TrainingScreenActivityIntent.Data(intent) }

    /**
     * Read from the view model on every access, so it always reflects repetitions added there,
     * including ones merged from the live screen. A repetition's index in this list is also its
     * bar's x value on the chart.
     */
    private val repetitions: List<NewTrainingRepetition>
        get() = trainingScreenViewModel.savedRepetitions()

    /**
     * Null means no encoder is connected. Several handlers check this before starting a set or
     * deciding whether to reopen the selector.
     */
    internal val connectedEncoder: BluetoothEncoder? get() = trainingScreenViewModel.connectedEncoder()

    /**
     * Kilograms from the intent; used for the weight label, power, peak power and peak force.
     */
    private val liftWeightInKilograms: BigDecimal get() = intentData.liftWeightInKilograms

    //
    // Alert dialog
    //

    internal var encoderDisconnectedDialog: AlertDialog? = null

    //
    // Media players
    //

    internal lateinit var lowerBeepMediaPlayer: MediaPlayer
    /**
     * Each beep type has its own player. playBeepSound releases and recreates it on every beep,
     * and onDestroy releases whichever ones were ever created.
     */
    internal lateinit var higherBeepMediaPlayer: MediaPlayer
    internal lateinit var longBeepMediaPlayer: MediaPlayer

    //
    // Default metrics
    //

    private var mainMetric = listOf(MAIN_VELOCITY_METRIC)
    /**
     * Fallbacks used when the intent has no metrics configuration; for the main metric only the
     * last element of the list is ever read.
     */
    private var secondaryMetrics = listOf(POWER, PEAK_VELOCITY, ROM)

    //
    // ACTIVITY CYCLE
    //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(_binding.root)
        Utils.keepScreenOn(this)
        window.statusBarColor = ResourcesCompat(this).getColor(R.color.raisin_black)
        // The view model gets the exercise, weight and eccentric-saving flag before setUpUi runs,
        // and setUpUi may call startTrainingSet right away.
        trainingScreenViewModel.setInfo(intentData.exercise, liftWeightInKilograms, intentData.saveEccentricRepetitions)
        initializeTextToSpeech()
        setUpUi()
    }

    override fun onResume() {
        super.onResume()
        // Encoder work runs only while the screen is in the foreground; onPause pauses it again.
        trainingScreenViewModel.startBluetoothWork(true, this)
    }

    override fun onPause() {
        super.onPause()
        trainingScreenViewModel.pauseBluetoothWork()
    }

    /**
     * Back is routed through finishTraining, so the caller gets RESULT_OK with the repetitions
     * instead of a plain cancel.
     */
    override fun onBackPressed() {
        finishTraining()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The set is ended on the encoder only when one is still connected; cleanup of Bluetooth
        // work happens either way.
        connectedEncoder?.macAddress?.let {
            trainingScreenViewModel.endTrainingSet(it)
        }
        trainingScreenViewModel.cleanUpBluetoothWork()
        // Wrapped so that an exception from the speech engine cannot stop the scope cancel and
        // player releases that follow.
        runCatching {
            textToSpeech?.stop()
            textToSpeech?.shutdown()
        }
        soundPlayerScope.cancel()
        // The isInitialized checks are needed because a player exists only after its beep type has
        // played at least once.
        if (::lowerBeepMediaPlayer.isInitialized) lowerBeepMediaPlayer.release()
        if (::higherBeepMediaPlayer.isInitialized) higherBeepMediaPlayer.release()
        if (::longBeepMediaPlayer.isInitialized) longBeepMediaPlayer.release()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the orientation-dependent chart height when the configuration changes without
        // recreating the activity.
        fixLayoutHeight(newConfig)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The chart is rebuilt from the view model's list, because the repetitions are not kept in
        // this activity's own state.
        reloadDataWithRepetitions(repetitions)
    }

    /**
     * Rebuilds the bars, colours, highlight, detail panel and axis from a full repetition list. It
     * appends one entry per repetition at x = index, so callers that already have bars clear the
     * data set first, as the live-screen result handler does.
     */
    private fun reloadDataWithRepetitions(repetitions: List<NewTrainingRepetition>) {
        // Set even for an empty list, so the next addRepetition continues numbering from the real
        // count.
        repetitionNumber = repetitions.size

        if (repetitions.isEmpty()) {
            return
        }

        val chart = binding.repetitionsBarCharTrainingScreen
        // Nothing to draw into if setUpBarChart has not installed chart data yet.
        val data = chart.data ?: return

        repetitions.forEachIndexed { index, repetition ->
            val velocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
            // Bar height here is the main velocity of each repetition, at the same x index the
            // selection listener uses to look the repetition up.
            data.addEntry(BarEntry(index.toFloat(), velocity.toFloat()), 0)
        }

        // Update colors
        val dataSet = data.dataSets[0] as BarDataSet
        // Builds one colour per repetition in list order, matching the entries just added. A
        // concentric bar turns grey when it is below the fatigue threshold, below the zone minimum
        // or above the zone maximum, and green otherwise. For example, with zones 0.50 to 1.00, a
        // repetition at 0.45 is grey and one at 0.70 is green. Eccentric bars are always purple.
        dataSet.colors = repetitions.map {
            when(it.phase) {
                CONCENTRIC -> {
                    // The threshold comes from the current full list minus its last item, so every
                    // concentric bar in this rebuild is compared against the same value.
                    val fatigueIntraMinAllowedSpeed = fatigueIntraMinAllowedSpeed()
                    val velocityZonesRangeConfiguration = intentData.velocityZonesRangeConfiguration
                    val lowerVelocity = velocityZonesRangeConfiguration?.minValue
                    val higherVelocity = velocityZonesRangeConfiguration?.maxValue
                    val velocity = TrainingUtils.mainVelocity(it, sessionData.user.mainVelocityMetric)
                    val floatVelocity = velocity.toFloat()
                    if ((fatigueIntraMinAllowedSpeed != null && velocity < fatigueIntraMinAllowedSpeed)
                        || (lowerVelocity != null && floatVelocity < lowerVelocity)
                        || (higherVelocity != null && floatVelocity > higherVelocity)
                    ) {
                        ResourcesCompat(this).getColorFromAttr(R.attr.darkerGrayColor)
                    } else {
                        ResourcesCompat(this).getColorFromAttr(R.attr.vitruveGreen)
                    }
                }
                ECCENTRIC -> {
                    ResourcesCompat(this).getColorFromAttr(R.attr.vitruvePurple)
                }
            }
        }

        // Update highlight
        chart.highlightValue(repetitionNumber - 1f, 0, 0)

        // Update information
        repetitions.lastOrNull()?.let {
            // Shows the last repetition. Its number equals repetitionNumber, so the label has no
            // bracketed total. The elvis return is reached only when the list is empty, which the
            // early return above already rules out.
            setUpScreenForRepetition(it, repetitionNumber)
        } ?: return

        // Update axis
        val velocityAxis = chart.getAxis(YAxis.AxisDependency.LEFT)
        // setUpBarChart fixes the maximum at 1 when there are no zones. If any bar is faster, for
        // example 1.2, the fixed maximum is dropped so the axis scales to fit.
        val requiresRecalculation = repetitions.any {
            TrainingUtils.mainVelocity(it, sessionData.user.mainVelocityMetric) > BigDecimal.ONE
        }

        if (requiresRecalculation) {
            velocityAxis.resetAxisMaximum()
        }

        // Both the data and the chart must be notified before drawing, then the view scrolls to
        // the end over 200 ms.
        data.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.moveViewToAnimated(data.entryCount.toFloat(), 0f, YAxis.AxisDependency.LEFT, 200)
    }

    //
    // SET UP UI
    //

    @SuppressLint("SetTextI18n")
    private fun setUpUi() {
        // Reset happens before observeEncoderState attaches its observer further down.
        trainingScreenViewModel.resetLiveData()

        val configuration = resources.configuration
        // Applies the orientation height once at start; onConfigurationChanged handles later
        // changes.
        fixLayoutHeight(configuration)

        setUpFatigueText()
        setUpVelocityZones()
        setUpExerciseNameTextView()
        setUpLiftWeightTextView()
        setUpConnectionStateButton()
        setUpBatteryLevelTextView()
        setUpFinishButton()
        setUpConnectionStateButtonAction()

        // BarChart
        setUpBarChart()

        // VBT Live
        setUpVBTLiveButtonClick()

        // Observe encoder state
        observeEncoderState()

        // Check if encoder is connected
        val encoderMACAddress = connectedEncoder?.macAddress

        // Without a connected encoder the user is sent to the selector; its dismiss listener
        // starts the set once one is chosen. Otherwise the set starts immediately.
        if (encoderMACAddress == null) {
            showEncoderSelectorScreen()
        } else {
            trainingScreenViewModel.startTrainingSet(encoderMACAddress)
        }
    }

    /**
     * In landscape the chart gets a fixed 200 dp height. In portrait the height is 0, which leaves
     * its size to the parent layout's rules.
     */
    private fun fixLayoutHeight(newConfig: Configuration) {
        val chart = binding.repetitionsBarCharTrainingScreen
        val params = chart.layoutParams
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        params.height = if (isLandscape) Utils.dpToPx(200) else 0
    }

    //
    // SET UP VIEWS
    //

    @SuppressLint("SetTextI18n")
    private fun setUpFatigueText() {
        // The whole fatigue block is hidden when the intent carries no fatigue settings. Each of
        // its two values shows a no-data string when that part is missing.
        val fatigueSettings = intentData.fatigueSettings
        if (fatigueSettings != null) {
            binding.fatigueLinearLayoutTrainingScreen.visibility = View.VISIBLE

            fatigueSettings.fatigueIntraPercentage?.let {
                // The intra percentage is shown as given, for example "15%".
                binding.fatigueIntraPercentageTextViewTrainingScreen.text = "$it%"
            } ?: run {
                binding.fatigueIntraPercentageTextViewTrainingScreen.setText(R.string.vitruve_no_data)
            }

            fatigueSettings.fatigueBetweenSettings?.let {
                val velocity = it.velocity

                // Turns the whole percentage into a fraction at scale 2, for example 10 -> 10.00 /
                // 100.00 = 0.10. The fraction is then multiplied by the reference velocity, so
                // 0.80 m/s gives 0.08 m/s.
                val fatiguePercentage = BigDecimal.valueOf(it.fatigueBetweenPercentage.toLong())
                    .setScale(2, RoundingMode.HALF_UP)
                    .divide(BigDecimal("100.00"), RoundingMode.HALF_EVEN)

                val fatigueValue = velocity.multiply(fatiguePercentage)

                // The result is force-unwrapped, so convertAndFormat is relied on to return a
                // string for a speed value.
                val formattedFatigueValue = trainingScreenViewModel.convertAndFormat(
                    unitWithValue = UnitWithValue.SISpeed(fatigueValue),
                    includeSymbol = true
                )!!

                binding.fatigueBetweenSpeedTextViewTrainingScreen.text = formattedFatigueValue
            } ?: run {
                binding.fatigueBetweenSpeedTextViewTrainingScreen.setText(R.string.vitruve_no_data)
            }
        } else {
            binding.fatigueLinearLayoutTrainingScreen
                .visibility = View.GONE
        }
    }

    /**
     * Draws a labelled limit line for each zone bound that is set. The line sits at the raw bound
     * value, while its label shows the bound rounded to two decimals and passed through the view
     * model's unit conversion.
     */
    private fun setUpVelocityZones() {
        val velocityZonesRangeConfiguration = intentData.velocityZonesRangeConfiguration ?: return

        // Min speed
        val minSpeed = velocityZonesRangeConfiguration.minValue
        if (minSpeed != null) {
            val minSpeedBigDecimal = minSpeed.toBigDecimal()
            // HALF_UP to two places, for example 0.455 -> 0.46, before the value is formatted for
            // the label.
            val nonFormattedSpeed = minSpeedBigDecimal.setScale(2, RoundingMode.HALF_UP)
            val formattedSpeed = trainingScreenViewModel.convertAndFormat(SISpeed(nonFormattedSpeed), false)!!

            setChartLimitLine(minSpeed, ResourcesCompat(this).getString(R.string.vitruve_min_speed, formattedSpeed))
        }

        // Max speed
        val maxSpeed = velocityZonesRangeConfiguration.maxValue
        if (maxSpeed != null) {
            val maxSpeedBigDecimal = maxSpeed.toBigDecimal()
            // Same rounding as the minimum, applied to the upper bound's label.
            val nonFormattedSpeed = maxSpeedBigDecimal.setScale(2, RoundingMode.HALF_UP)
            val formattedSpeed = trainingScreenViewModel.convertAndFormat(SISpeed(nonFormattedSpeed), false)!!

            setChartLimitLine(maxSpeed, ResourcesCompat(this).getString(R.string.vitruve_max_speed, formattedSpeed))
        }
    }

    private fun setUpExerciseNameTextView() {
        // Uses the localized name for the exercise's unique name when there is one, and otherwise
        // the exercise's own name.
        val name = ExerciseName.localizedNameOrDefault(this,
            intentData.exercise.uniqueName,
            intentData.exercise.name)
        binding.exerciseNameTextViewTrainingScreen.text = name
    }

    private fun setUpLiftWeightTextView() {
        // The weight is shown in the user's unit with its symbol, with at most two fraction
        // digits.
        val formattedLiftWeight = trainingScreenViewModel.convertAndFormat(
            unitWithValue = SIWeight(liftWeightInKilograms),
            includeSymbol = true,
            maximumFractionDigits = 2,
        )

        binding.liftWeightTextViewTrainingScreen.text = formattedLiftWeight
    }

    /**
     * The local copy means the view model getter is read once. The button shows red "disconnected"
     * or green "connected" text, with a circle icon tinted the same colour.
     */
    private fun setUpConnectionStateButton() {
        val connectedEncoder = connectedEncoder
        val circleDrawable = ResourcesCompat(this).getDrawable(R.drawable.ic_circle)

        if (connectedEncoder == null) {
            val encoderDisconnectedRed = ResourcesCompat(this).getColorFromAttr(R.attr.encoder_disconnected_red)
            binding.connectionStateButtonTrainingScreen.setText(R.string.vitruve_connection_state_disconnected)
            binding.connectionStateButtonTrainingScreen.setTextColor(encoderDisconnectedRed)

            circleDrawable?.setTint(encoderDisconnectedRed)
            binding.connectionStateButtonTrainingScreen.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, null, null, null)
        } else {
            val encoderConnectedGreen = ResourcesCompat(this).getColorFromAttr(R.attr.encoder_connected_green)
            binding.connectionStateButtonTrainingScreen.setText(R.string.vitruve_connection_state_connected)
            binding.connectionStateButtonTrainingScreen.setTextColor(encoderConnectedGreen)

            circleDrawable?.setTint(encoderConnectedGreen)
            binding.connectionStateButtonTrainingScreen.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, null, null, null)
        }
    }

    /**
     * Blue "connecting" state, shown while a connection is being established. Later connected,
     * failed or disconnected states replace it through setUpConnectionStateButton.
     */
    private fun setUpConnectingState() {
        val circleDrawable = ResourcesCompat(this).getDrawable(R.drawable.ic_circle)
        val color = ResourcesCompat(this).getColorFromAttr(R.attr.encoder_connecting_blue)
        binding.connectionStateButtonTrainingScreen.setText(R.string.vitruve_connection_state_connecting)
        binding.connectionStateButtonTrainingScreen.setTextColor(color)

        circleDrawable?.setTint(color)
        binding.connectionStateButtonTrainingScreen.setCompoundDrawablesWithIntrinsicBounds(circleDrawable, null, null, null)
    }

    @SuppressLint("SetTextI18n")
    private fun setUpBatteryLevelTextView() {
        // When there is no encoder or no battery reading, the label keeps its previous text.
        val batteryLevel = connectedEncoder?.batteryLevel ?: run { return }
        binding.batteryPercentTextViewTrainingScreen.text = "$batteryLevel%"
        // At 20 % or below the text turns red (20 -> red, 21 -> white).
        binding.batteryPercentTextViewTrainingScreen.setTextColor(ResourcesCompat(this).getColor(if(batteryLevel <= 20) R.color.red else R.color.white ))
    }

    private fun setUpFinishButton() {
        // finish() only schedules the activity's end, so the analytics event after it is still
        // logged.
        binding.finishButtonTrainingScreen.setOnClickListener {
            finishTraining()
            sendFinishButtonClickRecordToAnalytics()
        }
    }

    private fun setUpConnectionStateButtonAction() {
        // Tapping the status opens the selector; showEncoderSelectorScreen ignores the tap if the
        // selector is already open.
        binding.connectionStateButtonTrainingScreen.setOnClickListener {
            showEncoderSelectorScreen()
        }
    }

    /**
     * Sets up an empty single data set, the speed label formatting, and a stripped-down look for
     * the axes. It also wires bar selection to the detail panel. The left axis runs from 0 to the
     * zone maximum plus 0.2 (a 0.9 zone max gives 1.1), or to 1 when there is no zone maximum.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setUpBarChart() {

        val chart = binding.repetitionsBarCharTrainingScreen
        val dataSet = BarDataSet(arrayListOf(), "Velocity")
        val data = BarData(dataSet).apply {
            setValueTextSize(9f)
            setValueTextColor(ResourcesCompat(this@TrainingScreenActivity).getColor(R.color.white))
            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return trainingScreenViewModel.formatBarChartValueSpeed(value)
                }
            })
        }

        chart.data = data
        chart.invalidate()
        val velocityZonesRangeConfiguration = intentData.velocityZonesRangeConfiguration
        val velocityLimitLine = velocityZonesRangeConfiguration?.maxValue

        val velocityAxis = chart.getAxis(YAxis.AxisDependency.LEFT)
        velocityAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return trainingScreenViewModel.formatBarChartValueSpeed(value)
            }
        }
        velocityAxis.axisMinimum = 0f
        velocityAxis.axisMaximum = velocityLimitLine?.plus(0.2f) ?: 1f

        val xAxis = chart.xAxis
        val rightAxis = chart.getAxis(YAxis.AxisDependency.RIGHT)

        velocityAxis.setDrawGridLines(false)
        xAxis.setDrawGridLines(false)
        rightAxis.setDrawGridLines(false)

        // Make the axis text white
        velocityAxis.textColor = ResourcesCompat(this).getColor(R.color.white)
        velocityAxis.setDrawTopYLabelEntry(true)

        // Hide the bottom Y label, which has no public setter
        runCatching {
            // The bottom-label flag is a private field of the chart library's YAxis, so it is set
            // by reflection. runCatching leaves the default in place if the field cannot be found.
            val entryCount = YAxis::class.java.getDeclaredField("mDrawBottomYLabelEntry")
            entryCount.isAccessible = true
            entryCount.set(velocityAxis, false)
        }

        xAxis.setDrawLabels(false)       // No x text anywhere
        rightAxis.setDrawLabels(false)   // No right side y text

        // No lines in the axis
        xAxis.setDrawAxisLine(false)
        velocityAxis.setDrawAxisLine(false)
        rightAxis.setDrawAxisLine(false)

        // No other things around
        chart.description.text = ""
        chart.legend.isEnabled = false
        chart.setScaleEnabled(false)
        chart.legend.textColor = ResourcesCompat(this).getColor(R.color.white)

        // Set just a lovely axis texts
        velocityAxis.setLabelCount(0, true)
        chart.notifyDataSetChanged()

        // Highlight repetition information
        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                // A bar's x is its repetition's list index, so x = 2 selects the third repetition,
                // which is shown as number 3.
                val selectedRepetitionNumber = h?.x?.toInt() ?: return
                if (selectedRepetitionNumber < 0) return
                val repetition = repetitions.getOrNull(selectedRepetitionNumber) ?: return
                setUpScreenForRepetition(repetition, repetitionNumber = selectedRepetitionNumber + 1)
            }

            override fun onNothingSelected() {
                // When the selection is cleared, the panel goes back to the last repetition,
                // numbered by its indexOf position plus one.
                val repetition = repetitions.lastOrNull() ?: return
                val repetitionNumber = repetitions.indexOf(repetition)
                setUpScreenForRepetition(repetition, repetitionNumber = repetitionNumber + 1)
            }
        })
    }

    private fun setUpVBTLiveButtonClick() {
        binding.vbtLiveButtonTrainingScreen.setOnClickListener {
            // The live screen gets the same exercise, weight and eccentric flag; any repetitions
            // it records come back through vitruveLiveLauncher.
            val intent = VitruveLiveScreenIntent(
                this,
                data = VitruveLiveScreenIntent.Data(
                    exercise = intentData.exercise,
                    liftWeightInKilograms = intentData.liftWeightInKilograms,
                    saveEccentricRepetitions = intentData.saveEccentricRepetitions,
                ),
            )
            sendOpenVitruveLiveClickRecordToAnalytics()
            vitruveLiveLauncher.launch(intent)
        }
    }

    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, which the result API requires. A non-OK result, a missing list or an empty list
     * changes nothing.
     */
    private val vitruveLiveLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        val data = it.data

        // We add the repetitions to the list of repetitions
        val repetitions = data?.getSerializableExtra(VITRUVE_LIVE_REPS_KEY) as? VitruveLiveRepetitionsList
        val repetitionsList = repetitions?.repetitions ?: return@registerForActivityResult

        if (repetitionsList.isEmpty()) return@registerForActivityResult

        // The new repetitions go into the view model first, then the chart entries are cleared.
        // reloadDataWithRepetitions then rebuilds every bar, colour and the counter from the
        // merged list without duplicating bars.
        trainingScreenViewModel.addRepetitions(repetitionsList)
        binding.repetitionsBarCharTrainingScreen.data?.let { (it.dataSets[0] as BarDataSet).clear() }

        // Refresh UI
        reloadDataWithRepetitions(this@TrainingScreenActivity.repetitions)
    }

    //
    // TRAINING SCREEN VIEW MODEL LISTENERS
    //

    @SuppressLint("NotifyDataSetChanged")
    private fun observeEncoderState() {
        // Handles every state the view model emits; a null value is ignored.
        trainingScreenViewModel.trainingScreenState.observe(this) {
            if (it == null) return@observe

            when (it) {
                is TrainingScreenState.EstablishingEncoderConnection -> {
                    setUpConnectingState()
                }
                is TrainingScreenState.BatteryLevelUpdated -> {
                    setUpBatteryLevelTextView()
                }
                is TrainingScreenState.RepetitionDecoded -> {
                    val repetition = it.repetition
                    val chart = binding.repetitionsBarCharTrainingScreen
                    val velocityAxis = chart.getAxis(YAxis.AxisDependency.LEFT)
                    val velocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                    val velocityLimitLine = velocityAxis.axisMaximum

                    // The axis maximum is adjusted before the bar is added. Without zones, a list
                    // size of 1 is treated as the first repetition and pins the maximum to its
                    // velocity, for example 0.75. Later repetitions above the current maximum,
                    // such as 0.82, drop the fixed maximum so the axis rescales. With zones, the
                    // maximum set in setUpBarChart (zone max + 0.2) is the threshold.
                    val requiresRecalculation = if (intentData.velocityZonesRangeConfiguration == null) {
                        if (repetitions.size == 1) {
                            velocityAxis.axisMaximum = velocity.toFloat()
                            false
                        } else {
                            velocity.toFloat() > velocityLimitLine
                        }
                    } else {
                        velocity.toFloat() > velocityLimitLine
                    }

                    if (requiresRecalculation) {
                        velocityAxis.resetAxisMaximum()
                    }

                    // The bar must be added before its colour is appended below, so that the entry
                    // and colour lists stay the same length.
                    addRepetition(repetition)
                    speakRepetitionDetail(repetition)

                    // Only concentric repetitions are logged to analytics.
                    if (repetition.phase == CONCENTRIC) {
                        sendPerformRepetitionRecordToAnalytics(repetition)
                    }

                    // Update colors
                    val data = chart.data
                    val dataSet = data.dataSets[0] as BarDataSet

                    // From the second repetition on, the fatigue check runs first and wins: it
                    // plays the long beep and greys the bar. Only if it does not apply is the zone
                    // check tried, so each repetition plays at most one beep.
                    if (repetitions.size > 1) {
                        val barColor = if (updateFatigueText(repetition)) {
                            // Fatigue color
                            playBeepSound(BeepType.LONG_NORMAL)
                            ResourcesCompat(this).getColorFromAttr(R.attr.darkerGrayColor)
                        } else {
                            // Normal bar color
                            when(isVelocityOutsideVelocityZones(repetition.phase, velocity)) {
                                VelocityOutsideZone.LOWER -> {
                                    playBeepSound(BeepType.LOWER)
                                    ResourcesCompat(this).getColorFromAttr(R.attr.darkerGrayColor)
                                }
                                VelocityOutsideZone.HIGHER -> {
                                    playBeepSound(BeepType.HIGHER)
                                    ResourcesCompat(this).getColorFromAttr(R.attr.darkerGrayColor)
                                }
                                null -> {
                                    when (repetition.phase) {
                                        CONCENTRIC -> ResourcesCompat(this).getColorFromAttr(R.attr.vitruveGreen)
                                        ECCENTRIC -> ResourcesCompat(this).getColorFromAttr(R.attr.vitruvePurple)
                                    }
                                }
                            }
                        }

                        val oldColors = dataSet.colors
                        // Appending keeps the colour at the same index as the bar just added.
                        dataSet.colors = oldColors + barColor
                        data.notifyDataChanged()
                    } else {
                        // The first repetition has no earlier one to measure fatigue against, so
                        // only the zone check applies and the colour list starts fresh with this
                        // one colour.
                        val barColor = when(isVelocityOutsideVelocityZones(repetition.phase, velocity)) {
                            VelocityOutsideZone.LOWER -> {
                                playBeepSound(BeepType.LOWER)
                                ResourcesCompat(this).getColorFromAttr(R.attr.darkerGrayColor)
                            }
                            VelocityOutsideZone.HIGHER -> {
                                playBeepSound(BeepType.HIGHER)
                                ResourcesCompat(this).getColorFromAttr(R.attr.darkerGrayColor)
                            }
                            null -> {
                                when (repetition.phase) {
                                    CONCENTRIC -> ResourcesCompat(this).getColorFromAttr(R.attr.vitruveGreen)
                                    ECCENTRIC -> ResourcesCompat(this).getColorFromAttr(R.attr.vitruvePurple)
                                }
                            }
                        }
                        dataSet.colors = listOf(barColor)
                        data.notifyDataChanged()
                    }
                }
                is TrainingScreenState.EncoderDisconnected -> {
                    // The dialog is skipped while the selector is already open. isReconnecting is
                    // true when the lost encoder is the last one stored for this user. In that
                    // case the dialog stays up to 3 s, then closes and opens the selector, and an
                    // automatic reconnect is started. Otherwise the delay is 0.
                    setUpConnectionStateButton()
                    val supportFragmentManager = this@TrainingScreenActivity.supportFragmentManager
                    val encoderSelectorFragment = supportFragmentManager.findFragmentByTag(ENCODER_SELECTOR_TRAINING_SCREEN)

                    if (encoderSelectorFragment == null) {
                        val encoderMACAddress = it.encoderMACAddress
                        val isReconnecting = AppPreferencesFactory.create(this)
                            .lastConnectedEncoderMACAddressForUser(sessionData.user.id) == encoderMACAddress
                        encoderDisconnectedDialog = VitruveAlertDialogBuilder(this)
                            .setTitle(R.string.vitruve_error)
                            .setIcon(R.drawable.ic_baseline_error_24)
                            .setMessage(if (isReconnecting) R.string.vitruve_encoder_disconnected_retry_connection else R.string.vitruve_encoder_disconnected)
                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                            .setOnDismissListener {
                                // Encoder is still null, show modal again
                                if (connectedEncoder == null) showEncoderSelectorScreen()
                            }
                            .create()
                            .apply {
                                setOnShowListener {
                                    vibrateIfDisconnected()
                                    Utils.runAfterDelay(if (isReconnecting) 3000L else 0L) {
                                        // The delayed step does nothing if the dialog was already
                                        // dismissed, for example by a successful reconnect.
                                        val dialog = encoderDisconnectedDialog ?: return@runAfterDelay
                                        if (!dialog.isShowing) return@runAfterDelay
                                        dialog.dismiss()
                                        showEncoderSelectorScreen()
                                    }
                                }
                            }
                        encoderDisconnectedDialog?.show()

                        // Same comparison as isReconnecting: automatic reconnection is tried only
                        // for the last encoder this user connected.
                        if (AppPreferencesFactory.create(this)
                                .lastConnectedEncoderMACAddressForUser(sessionData.user.id) == encoderMACAddress) {
                            trainingScreenViewModel.automaticallyReconnectToEncoder(it.encoderMACAddress)
                        }
                    }
                }
                is TrainingScreenState.EncoderConnectionFailed -> {
                    setUpConnectionStateButton()
                    showError(R.string.vitruve_encoder_connection_failed_without_name)
                }
                is TrainingScreenState.EncoderWithSecretKeyConnected -> {
                    // Dismissing here stops the delayed selector step. The dialog's dismiss
                    // listener also does nothing, because connectedEncoder is no longer null.
                    encoderDisconnectedDialog?.dismiss()
                    setUpConnectionStateButton()
                    trainingScreenViewModel.startTrainingSet(it.encoderMACAddress)
                }
            }
        }
    }

    //
    // HELPERS
    //

    private fun playBeepSound(beepType: BeepType) {
        // Each beep type releases its previous player and creates a fresh one for its raw sound:
        // chirp for LOWER, chirp2 for HIGHER, beep for LONG_NORMAL. It then plays once without
        // looping.
        soundPlayerScope.launch(Dispatchers.IO, block = {
            when(beepType) {
                BeepType.LOWER -> {
                    if (::lowerBeepMediaPlayer.isInitialized) lowerBeepMediaPlayer.release()
                    lowerBeepMediaPlayer = MediaPlayer.create(this@TrainingScreenActivity, R.raw.chirp)
                    lowerBeepMediaPlayer.isLooping = false
                    lowerBeepMediaPlayer.start()
                }
                BeepType.HIGHER -> {
                    if (::higherBeepMediaPlayer.isInitialized) higherBeepMediaPlayer.release()
                    higherBeepMediaPlayer = MediaPlayer.create(this@TrainingScreenActivity, R.raw.chirp2)
                    higherBeepMediaPlayer.isLooping = false
                    higherBeepMediaPlayer.start()
                }
                BeepType.LONG_NORMAL -> {
                    if (::longBeepMediaPlayer.isInitialized) longBeepMediaPlayer.release()
                    longBeepMediaPlayer = MediaPlayer.create(this@TrainingScreenActivity, R.raw.beep)
                    longBeepMediaPlayer.isLooping = false
                    longBeepMediaPlayer.start()
                }
            }
        })
    }

    private fun showEncoderSelectorScreen() {
        // The tag lookup keeps more than one selector from opening when several paths ask for it,
        // such as the button, the disconnect dialog and its delayed step.
        val fragmentSearch = supportFragmentManager.findFragmentByTag(ENCODER_SELECTOR_TRAINING_SCREEN)
        if (fragmentSearch != null) {
            return
        }

        EncoderSelectorDialogFragment
            .newInstance(sessionData.user.id)
            .also {
                it.show(supportFragmentManager, ENCODER_SELECTOR_TRAINING_SCREEN)
                // Runs the show transaction at once so that a lookup by tag made right after finds
                // the fragment.
                supportFragmentManager.executePendingTransactions()
                // After the selector closes, the set is started and value collection begins only
                // if an encoder is now connected. The work is posted with runOnUiThread.
                it.setOnDismissListener {
                    runOnUiThread {
                        val encoder = trainingScreenViewModel.connectedEncoder() ?: return@runOnUiThread
                        setUpConnectionStateButton()
                        trainingScreenViewModel.startTrainingSet(encoder.macAddress)
                        trainingScreenViewModel.collectValues()
                    }
                }
            }
    }

    /**
     * Logs the repetition and bumps the counter before updating the panel, so the new repetition
     * matches repetitionNumber and gets a plain label. The bar height then comes from the
     * configured main metric.
     */
    private fun addRepetition(repetition: NewTrainingRepetition) {
        Log.v(TAG, repetition.toString())
        repetitionNumber++

        setUpScreenForRepetition(repetition, repetitionNumber)

        val mainMetric = intentData.metricsConfiguration?.mainMetric
        val mainMetricValue = mainMetric?.lastOrNull() ?: this.mainMetric.last()

        addRepetitionSpeedToBarChart(mainMetricValue, repetition,repetitionNumber)
        binding.repetitionsBarCharTrainingScreen.highlightValue(repetitionNumber.toFloat(), -1)
    }

    private fun setUpScreenForRepetition(
        repetition: NewTrainingRepetition,
        repetitionNumber: Int,
    ) {
        // Update main metric
        val mainVelocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
        val formattedMainVelocity = trainingScreenViewModel.convertAndFormat(SISpeed(mainVelocity), false, 2, 2)!!
        binding.mainMetricValueTextViewTrainingScreen.text = formattedMainVelocity

        // When the latest repetition is shown the label is just its number, for example "5". When
        // an earlier bar is selected it reads "3 (5)": the selected number, then the total.
        if (repetitionNumber == this.repetitionNumber) {
            binding.repetitionNumberTextViewTrainingScreen.text = "$repetitionNumber"
        } else {
            binding.repetitionNumberTextViewTrainingScreen.text = "$repetitionNumber (${this.repetitionNumber})"
        }

        // Update metrics
        val mainMetric = intentData.metricsConfiguration?.mainMetric
        // Only the last entry of the configured main-metric list is used, falling back to the
        // default list.
        val first = mainMetric?.lastOrNull() ?: this.mainMetric.last()
        setMainMetrics(first, repetition, repetitionNumber)

        // Update secondary
        val secondaryMetric = intentData.metricsConfiguration?.secondaryMetrics ?: this.secondaryMetrics
        // The configured secondary list replaces the defaults entirely, even when it is shorter.
        setSecondaryMetrics(secondaryMetric, repetition, repetitionNumber )
    }

    /**
     * Appends one bar at x = repetitions.size - 1, which is the new repetition's index in the view
     * model list, with its height from getBarChartMetric. The chart then scrolls to the end.
     */
    private fun addRepetitionSpeedToBarChart(
        metricsFormat: TrainingMetric,
        repetition: NewTrainingRepetition,
        repetitionNumber: Int,
    ) {
        val chart = binding.repetitionsBarCharTrainingScreen
        val data = chart.data ?: return

        data.addEntry(BarEntry(
            repetitions.size.toFloat() - 1,
            getBarChartMetric(metricsFormat, repetition, repetitionNumber).toFloat()
        ), 0)

        data.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.moveViewToAnimated(data.entryCount.toFloat(), 0f, YAxis.AxisDependency.LEFT, 200)
    }

    /**
     * Fills up to three fixed slots from the list; entries after the third are not shown. For
     * example, [POWER, ROM] fills two slots and hides the third.
     */
    @SuppressLint("SetTextI18n")
    private fun setSecondaryMetrics(
        metricList: List<TrainingMetric> = emptyList(),
        repetition: NewTrainingRepetition,
        repetitionNumber: Int
    ) {
        // 1
        if (metricList.isNotEmpty()) {
            binding.firstMetricLayoutTraining.visibility = View.VISIBLE
            binding.firstMetricTextViewLabelTraining.text = getString(metricList[0].stringResourceId)
            binding.firstMetricTextViewMetricTraining.text = getMetric(metricList[0], repetition, repetitionNumber)
            binding.firstMetricTextViewUnitTraining.text = getUnit(metricList[0])
        } else {
            this.binding.firstMetricLayoutTraining.visibility = View.GONE
        }

        // 2
        if (metricList.size > 1) {
            binding.secondMetricLayoutTraining.visibility = View.VISIBLE
            this.binding.secondMetricTextViewLabelTraining.text = getString(metricList[1].stringResourceId)
            this.binding.secondMetricTextViewMetricTraining.text = getMetric(metricList[1], repetition, repetitionNumber)
            this.binding.secondMetricTextViewUnitTraining.text = getUnit(metricList[1])
        } else {
            this.binding.secondMetricLayoutTraining.visibility = View.GONE
        }

        // 3
        if (metricList.size > 2) {
            this.binding.thirdMetricLayoutTraining.visibility = View.VISIBLE
            this.binding.thirdMetricTextViewLabelTraining.text = getString(metricList[2].stringResourceId)
            this.binding.thirdMetricTextViewMetricTraining.text = getMetric(metricList[2], repetition, repetitionNumber)
            this.binding.thirdMetricTextViewUnitTraining.text = getUnit(metricList[2])
        } else {
            this.binding.thirdMetricLayoutTraining.visibility = View.GONE
        }

    }

    /**
     * Label, value and unit for the single main metric slot.
     */
    @SuppressLint("SetTextI18n")
    private fun setMainMetrics(format: TrainingMetric, repetition: NewTrainingRepetition, repetitionNumber: Int) {
        this.binding.mainMetricTextViewTrainingScreen.text = getString(format.stringResourceId)
        this.binding.mainMetricValueTextViewTrainingScreen.text = getMetric(format, repetition, repetitionNumber)
        this.binding.mainMetricUnitTextViewTrainingScreen.text = getUnit(format)
    }

    /**
     * Formats one metric for display; a null from the formatter becomes an empty string.
     * repetitionNumber is 1-based. FATIGUE uses the selected-repetition calculation when an
     * earlier repetition is shown (3 of 5) and the whole list otherwise (5 of 5). A result of 0 is
     * shown as "-".
     */
    private fun getMetric(metric: TrainingMetric, repetition: NewTrainingRepetition, repetitionNumber: Int): String {
        return when (metric) {
            MAIN_VELOCITY_METRIC -> {
                val velocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                return trainingScreenViewModel.convertAndFormatMetricValue(SISpeed(velocity), false, 2, 2) ?: ""
            }
            PEAK_VELOCITY -> {
                return trainingScreenViewModel.convertAndFormatMetricValue(SILength(repetition.peakVelocity), false, 2, 2) ?: ""
            }
            POWER -> {
                val velocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                val power = trainingScreenViewModel.power(velocity, liftWeightInKilograms)
                return trainingScreenViewModel.convertAndFormat(SIPower(power), false, 2, 2) ?: ""
            }
            ROM -> {
                return trainingScreenViewModel.convertAndFormat(SILength(repetition.rangeOfMotionROMLength), false, 2, 2) ?: ""
            }
            PEAK_POWER -> {
                val peakPower =  TrainingUtils.peakPower(repetition.peakAcceleration, liftWeightInKilograms, repetition.peakVelocity)
                return trainingScreenViewModel.convertAndFormatMetricValue(SILength(peakPower), false, 2, 2) ?: ""
            }
            PEAK_FORCE -> {
                val peakForce =  TrainingUtils.peakForce(repetition.peakAcceleration, liftWeightInKilograms)
                return trainingScreenViewModel.convertAndFormatMetricValue(SILength(peakForce), false, 2, 2) ?: ""
            }
            FATIGUE -> {
                val fatiguePercentage = if (repetitionNumber < repetitions.size) {
                    TrainingUtils.fatiguePercentageWithSelectedRepetition(repetitions, sessionData.user.mainVelocityMetric, repetitionNumber)
                } else {
                    TrainingUtils.fatiguePercentage(repetitions, sessionData.user.mainVelocityMetric)
                }
                return if (fatiguePercentage != 0) fatiguePercentage.toString() else "-"
            }
            else -> ""
        }
    }

    /**
     * Gives the numeric bar height for the chosen metric. Most metrics are passed through
     * convertValue, while PEAK_VELOCITY is used as stored. FATIGUE and any unlisted metric leave
     * the bar at zero.
     */
    private fun getBarChartMetric(metric: TrainingMetric?, repetition: NewTrainingRepetition, repetitionNumber: Int): BigDecimal {
        var metricValue = BigDecimal.ZERO
        when (metric) {
            MAIN_VELOCITY_METRIC -> {
                val velocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                metricValue = trainingScreenViewModel.convertValue(SISpeed(velocity))
            }
            PEAK_VELOCITY -> {
                metricValue = repetition.peakVelocity
            }
            POWER -> {
                val velocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                val power = trainingScreenViewModel.power(velocity, liftWeightInKilograms)
                metricValue = trainingScreenViewModel.convertValue(SIPower(power))
            }
            ROM -> {
                metricValue = trainingScreenViewModel.convertValue(SILength(repetition.rangeOfMotionROMLength))
            }
            PEAK_POWER -> {
                val peakPower =  TrainingUtils.peakPower(repetition.peakAcceleration, liftWeightInKilograms, repetition.peakVelocity)
                metricValue = trainingScreenViewModel.convertValue(SILength(peakPower))
            }
            PEAK_FORCE -> {
                val peakForce =  TrainingUtils.peakForce(repetition.peakAcceleration, liftWeightInKilograms)
                metricValue = trainingScreenViewModel.convertValue(SILength(peakForce))
            }
            FATIGUE -> {
            }
            else -> {
            }
        }
        return metricValue
    }

    /**
     * Fixed unit strings; only ROM depends on the user's system (cm or ft), and unlisted metrics
     * get an empty string.
     */
    private fun getUnit(metric: TrainingMetric): String {
        return when (metric) {
            MAIN_VELOCITY_METRIC -> "m/s"
            PEAK_VELOCITY -> "m/s"
            POWER -> "W"
            ROM -> when (sessionData.user.preferredSystemOfMeasurement) {
                SystemOfMeasurement.METRIC -> "cm"
                SystemOfMeasurement.IMPERIAL -> "ft"
            }
            PEAK_POWER -> "W"
            FATIGUE -> "%"
            PEAK_FORCE -> "N"
            else -> ""
        }
    }

    private fun initializeTextToSpeech() {
        // Engine setup is asynchronous. On any status other than SUCCESS the field is cleared, so
        // later repetitions are not spoken.
        textToSpeech = TextToSpeech(this) {
            if (it == TextToSpeech.SUCCESS) {
                // Successful initialized, we're ready to go!
            } else {
                textToSpeech = null
            }
        }
    }

    private fun speakRepetitionDetail(repetition: NewTrainingRepetition) {
        val textToSpeech = textToSpeech ?: return
        // Speech needs both a live engine and the feedback setting from the intent. QUEUE_ADD lets
        // announcements for fast repetitions play in turn instead of cutting each other off.
        if (!intentData.useFeedbackSettings) return
        when (intentData.feedbackOption) {
            FeedbackOption.VELOCITY -> {
                val repetitionVelocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                textToSpeech.speak(
                    trainingScreenViewModel.formatSpeedForTextToSpeech(repetitionVelocity),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    "tts-velocity",
                )
            }
            FeedbackOption.PEAK_VELOCITY -> {
                val peakVelocity = repetition.peakVelocity
                textToSpeech.speak(
                    trainingScreenViewModel.formatSpeedForTextToSpeech(peakVelocity),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    "tts-peak-velocity",
                )
            }
            FeedbackOption.RANGE_OF_MOTION -> {
                val rangeOfMotion = repetition.rangeOfMotionROMLength
                textToSpeech.speak(
                    trainingScreenViewModel.formatRangeOfMotionForTextToSpeech(rangeOfMotion),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    "tts-rom",
                )
            }
            FeedbackOption.POWER -> {
                val repetitionVelocity = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)
                // Power here comes from TrainingUtils.power on the repetition's main velocity and
                // the lift weight.
                val power = TrainingUtils.power(repetitionVelocity, liftWeightInKilograms)
                textToSpeech.speak(
                    trainingScreenViewModel.formatPowerForTextToSpeech(power),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    "tts-power",
                )
            }
            else -> {
                // No feedback option selected, nothing to speak
            }
        }
    }

    /**
     * Returns true only for a concentric repetition when no velocity zones are configured, a
     * threshold can be computed, and the main velocity is strictly below it. It changes no views.
     */
    private fun updateFatigueText(repetition: NewTrainingRepetition): Boolean {
        if (repetition.phase == ECCENTRIC) return false
        if (intentData.velocityZonesRangeConfiguration != null) return false
        val minAllowedSpeed = fatigueIntraMinAllowedSpeed() ?: return false
        val speed = TrainingUtils.mainVelocity(repetition, sessionData.user.mainVelocityMetric)

        if (speed < minAllowedSpeed) {
            return true
        }

        return false
    }

    /**
     * The threshold is the fastest earlier concentric velocity minus the allowed percentage drop.
     * For example, fastest 1.00 with 20 % gives 1.00 - 0.20 = 0.80. It is null without an intra
     * percentage or when fastestVelocity returns null.
     */
    private fun fatigueIntraMinAllowedSpeed(): BigDecimal? {
        val fatigueIntraPercentage = intentData.fatigueSettings?.fatigueIntraPercentage ?: return null
        // We don't want to include the last repetition since it is the one we are analyzing!
        val repetitionList = repetitions.dropLast(1).filter { it.phase == CONCENTRIC }

        val fastestSpeed = TrainingUtils.fastestVelocity(repetitionList, sessionData.user.mainVelocityMetric) ?: return null

        val minAllowedFatigueDropAsPercentage = BigDecimal.valueOf(fatigueIntraPercentage.toLong())
            .setScale(2, RoundingMode.HALF_UP)
            .divide(BigDecimal("100.00"), RoundingMode.HALF_EVEN)
        val minAllowedFatigueDropAsSpeed = fastestSpeed.multiply(minAllowedFatigueDropAsPercentage)
        return fastestSpeed.subtract(minAllowedFatigueDropAsSpeed)
    }

    /**
     * Eccentric repetitions, and any case without a zone configuration, are never reported. The
     * check is in float: with a 0.50 to 1.00 zone, 0.45 is LOWER, 1.05 is HIGHER and 0.70 is null.
     * The lower bound is checked first.
     */
    private fun isVelocityOutsideVelocityZones(repetitionPhase: RepetitionPhase, velocity: BigDecimal): VelocityOutsideZone? {
        if (repetitionPhase != CONCENTRIC) return null

        val velocityZonesConfiguration = intentData.velocityZonesRangeConfiguration ?: return null
        val minSpeed = velocityZonesConfiguration.minValue
        val maxSpeed = velocityZonesConfiguration.maxValue

        if (minSpeed != null) {
            val isLowerThanTheMinimumSpeed = velocity.toFloat() < minSpeed
            if (isLowerThanTheMinimumSpeed) return VelocityOutsideZone.LOWER
        }

        if (maxSpeed != null) {
            val isGreaterThanTheMaximumSpeed = velocity.toFloat() > maxSpeed
            if (isGreaterThanTheMaximumSpeed) return VelocityOutsideZone.HIGHER
        }

        return null
    }

    private fun finishTraining() {
        // Result extras use the keys "repetitions" and "connectedEncoder". The encoder extra is
        // added only when one is connected, so readers must handle its absence.
        val returnIntent = Intent()
        returnIntent.putExtra("repetitions", repetitions.toList() as Serializable)
        if (connectedEncoder != null) {
            returnIntent.putExtra("connectedEncoder", connectedEncoder as Serializable)
        }
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    //
    // SETTERS
    //

    private fun setChartLimitLine(value: Float, label: String) {
        // Every call adds one more line to the left axis, then recolours all of the axis's limit
        // lines white.
        val chart = binding.repetitionsBarCharTrainingScreen
        val leftAxis = chart.axisLeft
        leftAxis.addLimitLine(LimitLine(value, label))

        for (limitLine in leftAxis.limitLines) {
            limitLine.textColor = ResourcesCompat(this).getColor(R.color.white)
        }
    }

    //
    // ANALYTICS
    //

    private fun sendFinishButtonClickRecordToAnalytics() {
        // Exit event with no parameters.
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.SPEED_SCREEN_EXIT_EVENT.title, Bundle())
    }

    private fun sendOpenVitruveLiveClickRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.SPEED_SCREEN_RECORD_TRAINING_EVENT.title, Bundle())
    }

    private fun sendPerformRepetitionRecordToAnalytics(repetition: NewTrainingRepetition) {
        // Per-repetition event: the user id, exercise id and lift weight (in both "weight" and
        // "value"), plus the repetition's mean propulsive velocity.
        val params = Bundle()
        params.putString("uid", sessionData.user.id)
        params.putString("exercise", intentData.exercise.id)
        params.putDouble("weight", intentData.liftWeightInKilograms.toDouble())
        params.putDouble("velocity", repetition.meanPropulsiveVelocityMPV.toDouble())
        params.putDouble("value", intentData.liftWeightInKilograms.toDouble())
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.SPEED_SCREEN_PERFORM_REP_EVENT.title, params)
    }

    //
    // SUPPORT
    //

    enum class BeepType {
        /**
         * LONG_NORMAL marks a fatigue-threshold drop; LOWER and HIGHER mark the zone bounds.
         */
        LONG_NORMAL,
        LOWER,
        HIGHER,
    }

    /**
     * A null result from isVelocityOutsideVelocityZones means the velocity is inside the zone or
     * no check applies.
     */
    enum class VelocityOutsideZone {
        LOWER,
        HIGHER,
    }

    //
    // COMPANION
    //

    companion object {
        /**
         * vitruveLiveLauncher reads a VitruveLiveRepetitionsList from the live screen's result
         * under this key.
         */
        const val VITRUVE_LIVE_REPS_KEY = "VITRUVE_LIVE_REPS_KEY"
        private const val TAG = "TrainingScreen"

        /**
         * The same tag is used to show the selector and to find it, which is what makes the
         * duplicate checks work.
         */
        private const val ENCODER_SELECTOR_TRAINING_SCREEN = "encoder-selector-training-screen"
    }
}
