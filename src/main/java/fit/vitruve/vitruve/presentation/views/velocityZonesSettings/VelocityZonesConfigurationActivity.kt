/*
 * Lets the user choose a velocity range and stores it per user in app preferences. The range comes
 * from one of four preset load cards or from a custom span on a two-thumb slider. Every change
 * goes through selectVelocityZoneRange, which hands the scaled bounds to calculateVelocityZones
 * and then recomputes fatigue from the slider. calculateVelocityZones checks the minimum
 * separation, moves the slider, updates the value label and highlights the matching card. Slider
 * values are integers in hundredths of the SI speed unit, and a bound past the usable maximum or
 * minimum is shown as disabled and saved as null. Save writes the preferences, logs analytics and
 * finishes with RESULT_OK.
 */
package fit.vitruve.vitruve.presentation.views.velocityZonesSettings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.google.android.material.slider.RangeSlider
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityVelocityZonesConfigurationBinding
import fit.vitruve.vitruve.presentation.models.VelocityZonesRangeConfiguration
import fit.vitruve.vitruve.presentation.models.analytics.FirebaseAnalyticsEventsName
import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.extensions.contains
import fit.vitruve.vitruve.presentation.utils.extensions.injectedViewModels
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

class VelocityZonesConfigurationActivity : VitruveActivity() {
    /**
     * Lower and upper scaled values of the last slider change that kept the required separation,
     * stored as [lower, upper]. It stays null until the first such change, and the slider listener
     * compares against it to decide which bound to adjust.
     */
    private var previousRange: List<Int>? = null

    private val binding by lazy { ActivityVelocityZonesConfigurationBinding.inflate(layoutInflater) }

    private val velocityZonesViewModel: VelocityZonesConfigurationViewModel by injectedViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setUpUi()
    }

    /**
     * This menu supplies the save action that onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.velocity_zones_settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home logs a cancel event before going back, so leaving that way saves nothing. Both
        // handled items still fall through to super, and its result is what gets returned.
        when (item.itemId) {
            android.R.id.home -> {
                cancelVelocityZonesRecordToAnalytics()
                onBackPressed()
            }
            R.id.save_changes_velocity_zones_settings -> {
                saveChanges()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setUpUi() {
        // Default values are applied before the slider listener is registered, so placing the
        // initial values runs neither the separation logic nor the previousRange update.
        setUpDefaultValues()
        setUpDefaultVelocities()
        setUpVeryLightLoadClick()
        setUpLightLoadClick()
        setUpHeavyLoadClick()
        setUpVeryHeavyLoadClick()
        setUpSliderAction()
        setUpIncreaseStartRangeButton()
        setUpDecreaseStartRangeButton()
        setUpIncreaseEndRangeButton()
        setUpDecreaseEndRangeButton()
    }

    private fun setUpDefaultValues() {
        // A stored configuration restores its bounds, and a null bound falls back to the matching
        // disabled sentinel constant. If nothing is stored for this user, the heavy-load preset is
        // selected.
        AppPreferencesFactory.create(this).velocityZones(sessionData.user.id)?.let { velocityZones ->
            selectVelocityZoneRange(VelocityZoneRange.Custom(velocityZones.maxValueScaled ?: TrainingConstants.VELOCITY_ZONES_MAX_DISABLED_SCALED, velocityZones.minValueScaled ?: TrainingConstants.VELOCITY_ZONES_MIN_DISABLED_SCALED))
        } ?: run {
            selectVelocityZoneRange(VelocityZoneRange.HeavyLoad)
        }
    }

    /**
     * Each preset card shows its maximum and then its minimum speed, converted and formatted with
     * the unit symbol and at most two fraction digits. The unscaled constants are passed in
     * directly as SI speeds.
     */
    private fun setUpDefaultVelocities() {
        val firstCardMaxVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.VERY_LIGHT_LOAD_MAX), includeSymbol = true, maximumFractionDigits = 2)!!
        val firstCardMinVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.VERY_LIGHT_LOAD_MIN), includeSymbol = true, maximumFractionDigits = 2)!!
        binding.veryLightLoadSpeedTextViewVelocityZonesSettings.text =
            ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_velocity_zones_value, firstCardMaxVelocityString, firstCardMinVelocityString)

        val secondCardMaxVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.LIGHT_LOAD_MAX), includeSymbol = true, maximumFractionDigits = 2)!!
        val secondCardMinVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.LIGHT_LOAD_MIN), includeSymbol = true, maximumFractionDigits = 2)!!
        binding.lightLoadSpeedTextViewVelocityZonesSettings.text =
            ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_velocity_zones_value, secondCardMaxVelocityString, secondCardMinVelocityString)

        val thirdCardMaxVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.HEAVY_LOAD_MAX), includeSymbol = true, maximumFractionDigits = 2)!!
        val thirdCardMinVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.HEAVY_LOAD_MIN), includeSymbol = true, maximumFractionDigits = 2)!!
        binding.heavyLoadSpeedTextViewVelocityZonesSettings.text =
            ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_velocity_zones_value, thirdCardMaxVelocityString, thirdCardMinVelocityString)

        val fourthCardMaxVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.VERY_HEAVY_LOAD_MAX), includeSymbol = true, maximumFractionDigits = 2)!!
        val fourthCardMinVelocityString = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.VERY_HEAVY_LOAD_MIN), includeSymbol = true, maximumFractionDigits = 2)!!
        binding.veryHeavyLoadSpeedTextViewVelocityZonesSettings.text =
            ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_velocity_zones_value, fourthCardMaxVelocityString, fourthCardMinVelocityString)

        // includeSymbol = false here, so the slider's end labels show only numbers.
        binding.startRangeSpeedTextviewVelocityZonesSettings.text = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.VELOCITY_ZONES_MAX), includeSymbol = false, maximumFractionDigits = 2)
        binding.endRangeSpeedTextviewVelocityZonesSettings.text = velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(TrainingConstants.VELOCITY_ZONES_MIN), includeSymbol = false, maximumFractionDigits = 2)
    }

    /**
     * Tapping a card applies that preset and then logs which card was chosen. The other three card
     * handlers follow the same pattern.
     */
    private fun setUpVeryLightLoadClick() {
        binding.veryLightLoadCardViewVelocityZonesSettings.setOnClickListener {
            selectVelocityZoneRange(VelocityZoneRange.VeryLightLoad)
            firstZoneSelectedRecordToAnalytics()
        }
    }

    private fun setUpLightLoadClick() {
        binding.lightLoadCardViewVelocityZonesSettings.setOnClickListener {
            selectVelocityZoneRange(VelocityZoneRange.LightLoad)
            secondZoneSelectedRecordToAnalytics()
        }
    }

    private fun setUpHeavyLoadClick() {
        binding.heavyLoadCardViewVelocityZonesSettings.setOnClickListener {
            selectVelocityZoneRange(VelocityZoneRange.HeavyLoad)
            thirdZoneSelectedRecordToAnalytics()
        }
    }

    private fun setUpVeryHeavyLoadClick() {
        binding.veryHeavyLoadCardViewVelocityZonesSettings.setOnClickListener {
            selectVelocityZoneRange(VelocityZoneRange.VeryHeavyLoad)
            fourthZoneSelectedRecordToAnalytics()
        }
    }

    private fun setUpSliderAction() {
        binding.velocityRangeSliderVelocityZonesSettings.addOnChangeListener(RangeSlider.OnChangeListener { slider, _, _ ->
            var maxValue = slider.scaledInteger(1)
            var minValue = slider.scaledInteger(0)

            // Keep a minimum gap of 5 between the thumbs, moving whichever thumb was not just dragged
            if ((maxValue - minValue) < TrainingConstants.VELOCITY_ZONES_MIN_SEPARATION_SCALED) {
                when {
                    // The lower value is unchanged since the last accepted change. The upper value
                    // is raised one step if it stays within VELOCITY_ZONES_MAX_SCALED; otherwise
                    // the lower value drops one step if it stays within VELOCITY_ZONES_MIN_SCALED;
                    // if neither fits, nothing moves. Example: pulling the upper thumb down too
                    // close to an unchanged lower value pushes the upper back up one step.
                    previousRange?.get(0) == minValue -> {
                        if (maxValue + TrainingConstants.VELOCITY_ZONES_STEP_SCALED <= TrainingConstants.VELOCITY_ZONES_MAX_SCALED) {
                            maxValue += TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                        } else if (minValue - TrainingConstants.VELOCITY_ZONES_STEP_SCALED >= TrainingConstants.VELOCITY_ZONES_MIN_SCALED) {
                            minValue -= TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                        }
                    }
                    // This branch is reached when the lower value changed or previousRange is
                    // still null. If the lower value cannot drop a step without leaving the usable
                    // minimum, only the upper value is raised, and only when there is room.
                    minValue - TrainingConstants.VELOCITY_ZONES_STEP_SCALED < TrainingConstants.VELOCITY_ZONES_MIN_SCALED -> {
                        if (maxValue + TrainingConstants.VELOCITY_ZONES_STEP_SCALED <= TrainingConstants.VELOCITY_ZONES_MAX_SCALED) {
                            maxValue += TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                        }
                    }
                    else -> {
                        // The previous branch failed, so dropping the lower value one step stays
                        // at or above VELOCITY_ZONES_MIN_SCALED.
                        minValue -= TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                    }
                }

                // The adjusted pair is written back to the slider and then applied.
                // calculateVelocityZones still rejects it if the gap remains under the minimum
                // separation, and previousRange keeps its old value.
                binding.velocityRangeSliderVelocityZonesSettings.setScaledIntegerValues(listOf(maxValue, minValue))
                selectVelocityZoneRange(VelocityZoneRange.Custom(maxValue, minValue))
            } else {
                // A pair with enough separation is applied and recorded as the new reference for
                // the next change.
                selectVelocityZoneRange(VelocityZoneRange.Custom(maxValue, minValue))
                previousRange = listOf(minValue, maxValue)
            }
        })
    }

    private fun setUpIncreaseStartRangeButton() {
        binding.increaseStartButtonVelocityZonesSettings.setOnClickListener {
            // Raises the upper bound one step, capped at VELOCITY_ZONES_MAX_DISABLED_SCALED rather
            // than the usable maximum. Any value above VELOCITY_ZONES_MAX_SCALED is labeled
            // disabled and saved as null.
            if (binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1) + TrainingConstants.VELOCITY_ZONES_STEP_SCALED <= TrainingConstants.VELOCITY_ZONES_MAX_DISABLED_SCALED) {
                val maxValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1) + TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                val minValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0)
                selectVelocityZoneRange(VelocityZoneRange.Custom(maxValue, minValue))
            }
        }
    }

    private fun setUpDecreaseStartRangeButton() {
        binding.decreaseStartButtonVelocityZonesSettings.setOnClickListener {
            // Lowers the upper bound only while it stays at or above the lower one. If the result
            // is closer than the minimum separation, calculateVelocityZones ignores it and the
            // slider stays where it was.
            if (binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1) - TrainingConstants.VELOCITY_ZONES_STEP_SCALED >= binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0)) {
                val maxValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1) - TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                val minValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0)
                selectVelocityZoneRange(VelocityZoneRange.Custom(maxValue, minValue))
            }
        }
    }

    private fun setUpIncreaseEndRangeButton() {
        binding.increaseEndButtonVelocityZonesSettings.setOnClickListener {
            // Raises the lower bound while it stays at or below the upper one; the separation
            // check in calculateVelocityZones decides whether it actually moves.
            if (binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0) + TrainingConstants.VELOCITY_ZONES_STEP_SCALED <= binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1)) {
                val maxValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1)
                val minValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0) + TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                selectVelocityZoneRange(VelocityZoneRange.Custom(maxValue, minValue))
            }
        }
    }

    private fun setUpDecreaseEndRangeButton() {
        binding.decreaseEndButtonVelocityZonesSettings.setOnClickListener {
            // Lowers the lower bound, at most down to the disabled sentinel. Values below
            // VELOCITY_ZONES_MIN_SCALED are labeled disabled and saved as null.
            if (binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0) - TrainingConstants.VELOCITY_ZONES_STEP_SCALED >= TrainingConstants.VELOCITY_ZONES_MIN_DISABLED_SCALED) {
                val maxValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1)
                val minValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0) - TrainingConstants.VELOCITY_ZONES_STEP_SCALED
                selectVelocityZoneRange(VelocityZoneRange.Custom(maxValue, minValue))
            }
        }
    }

    private fun saveChanges() {
        // The bounds are read from the slider, so the last pair calculateVelocityZones accepted is
        // the one that gets saved.
        val maxValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(1)
        val minValue = binding.velocityRangeSliderVelocityZonesSettings.scaledInteger(0)
        // Values beyond the usable range are stored as null, meaning that bound is disabled
        AppPreferencesFactory.create(this@VelocityZonesConfigurationActivity).setVelocityZones(
            userId = sessionData.user.id,
            velocityRangeConfiguration = VelocityZonesRangeConfiguration(minValue.takeIf { it >= TrainingConstants.VELOCITY_ZONES_MIN_SCALED }, maxValue.takeIf { it <= TrainingConstants.VELOCITY_ZONES_MAX_SCALED })
        )
        // Analytics receives the raw scaled values, including disabled ones, rather than the
        // nullable stored ones.
        saveVelocityZonesRecordToAnalytics(minValue, maxValue)
        // The result Intent carries no extras, so the saved range exists only in preferences.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun calculateVelocityZones(maxValue: Int, minValue: Int) {
        // A pair closer than the minimum separation is dropped, leaving the slider, the label and
        // the card highlight as they were. selectVelocityZoneRange still recomputes fatigue from
        // the current slider afterwards.
        if ((maxValue - minValue) < TrainingConstants.VELOCITY_ZONES_MIN_SEPARATION_SCALED) {
            return
        }

        binding.velocityRangeSliderVelocityZonesSettings.setScaledIntegerValues(listOf(maxValue, minValue))

        // Slider values are in hundredths of the SI speed unit
        val speedMax = BigDecimal.valueOf(maxValue.toLong()).setScale(2).divide(BigDecimal("100.00"), RoundingMode.HALF_EVEN)
        val speedMin = BigDecimal.valueOf(minValue.toLong()).setScale(2).divide(BigDecimal("100.00"), RoundingMode.HALF_EVEN)

        // A bound beyond the usable range shows the disabled text instead of a speed. The max is
        // tested against VELOCITY_ZONES_MAX_SCALED and the min against VELOCITY_ZONES_MIN_SCALED,
        // the same limits saveChanges uses to decide what to store as null.
        val formattedMax =
            if (maxValue > TrainingConstants.VELOCITY_ZONES_MAX_SCALED) ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_disabled) else velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(speedMax), includeSymbol = true, maximumFractionDigits = 2)!!
        val formattedMin =
            if (minValue < TrainingConstants.VELOCITY_ZONES_MIN_SCALED) ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_disabled) else velocityZonesViewModel.convertAndFormat(UnitWithValue.SISpeed(speedMin), includeSymbol = true, maximumFractionDigits = 2)!!

        binding.velocityValueTextViewVelocityZonesSettings.text =
            ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_velocity_zones_value, formattedMax, formattedMin)

        // Card highlighting uses the accepted pair, so it runs after the slider and the label are
        // updated.
        selectCardDependingOnValues(maxValue, minValue)
    }

    private fun calculateFatigue() {
        // Fatigue is the percentage drop from the upper to the lower bound, computed on the
        // slider's float values. For example, 40 and 100 give (1 - 40/100) * 100 = 60, which is
        // shown rounded as 60.
        val minValue = binding.velocityRangeSliderVelocityZonesSettings.values[0]
        val maxValue = binding.velocityRangeSliderVelocityZonesSettings.values[1]
        val fatigue: Float = (1 - (minValue / maxValue)) * 100f
        binding.fatigueValueTextViewVelocityZonesSettings.text = ResourcesCompat(this@VelocityZonesConfigurationActivity).getString(R.string.vitruve_fatigue_percentage, fatigue.roundToInt())
    }

    private fun selectVelocityZoneRange(velocityZoneRange: VelocityZoneRange) {
        // Presets map to their scaled max and min pair from TrainingConstants, and custom pairs
        // pass through unchanged. Fatigue is recomputed after every branch.
        when (velocityZoneRange) {
            is VelocityZoneRange.Custom -> {
                calculateVelocityZones(velocityZoneRange.maxValue, velocityZoneRange.minValue)
            }
            VelocityZoneRange.VeryLightLoad -> {
                calculateVelocityZones(TrainingConstants.VERY_LIGHT_LOAD_MAX_SCALED, TrainingConstants.VERY_LIGHT_LOAD_MIN_SCALED)
            }
            VelocityZoneRange.LightLoad -> {
                calculateVelocityZones(TrainingConstants.LIGHT_LOAD_MAX_SCALED, TrainingConstants.LIGHT_LOAD_MIN_SCALED)
            }
            VelocityZoneRange.HeavyLoad -> {
                calculateVelocityZones(TrainingConstants.HEAVY_LOAD_MAX_SCALED, TrainingConstants.HEAVY_LOAD_MIN_SCALED)
            }
            VelocityZoneRange.VeryHeavyLoad -> {
                calculateVelocityZones(TrainingConstants.VERY_HEAVY_LOAD_MAX_SCALED, TrainingConstants.VERY_HEAVY_LOAD_MIN_SCALED)
            }
        }

        calculateFatigue()
    }

    private fun selectCardDependingOnValues(maxValue: Int, minValue: Int) {
        // The accepted range is tested against the four preset spans, in order, through the
        // imported contains extension on IntRange. The first match gets full opacity and the other
        // cards 0.5; with no match, all four cards are dimmed.
        when (IntRange(minValue, maxValue)) {
            in IntRange(TrainingConstants.VERY_LIGHT_LOAD_MIN_SCALED, TrainingConstants.VERY_LIGHT_LOAD_MAX_SCALED) -> {
                binding.veryLightLoadConstraintLayoutVelocityZonesSettings.alpha = 1f
                binding.lightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.heavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.veryHeavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
            }
            in IntRange(TrainingConstants.LIGHT_LOAD_MIN_SCALED, TrainingConstants.LIGHT_LOAD_MAX_SCALED) -> {
                binding.veryLightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.lightLoadConstraintLayoutVelocityZonesSettings.alpha = 1f
                binding.heavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.veryHeavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
            }
            in IntRange(TrainingConstants.HEAVY_LOAD_MIN_SCALED, TrainingConstants.HEAVY_LOAD_MAX_SCALED) -> {
                binding.veryLightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.lightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.heavyLoadConstraintLayoutVelocityZonesSettings.alpha = 1f
                binding.veryHeavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
            }
            in IntRange(TrainingConstants.VERY_HEAVY_LOAD_MIN_SCALED, TrainingConstants.VERY_HEAVY_LOAD_MAX_SCALED) -> {
                binding.veryLightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.lightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.heavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.veryHeavyLoadConstraintLayoutVelocityZonesSettings.alpha = 1f
            }
            else -> {
                binding.veryLightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.lightLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.heavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
                binding.veryHeavyLoadConstraintLayoutVelocityZonesSettings.alpha = 0.5f
            }
        }
    }

    private fun saveVelocityZonesRecordToAnalytics(scaledMinValue: Int, scaledMaxValue: Int) {
        val params = Bundle().apply {
            // Scaled hundredths are turned back into SI speed, so 125 becomes 1.25, and sent as
            // doubles under the keys min and max.
            putDouble("min", scaledMinValue / 100.0)
            putDouble("max", scaledMaxValue / 100.0)
        }
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VELOCITY_ZONES_SAVE_ACTION_EVENT.title, params)
    }

    private fun cancelVelocityZonesRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VELOCITY_ZONES_CANCEL_ACTION_EVENT.title, Bundle())
    }

    /**
     * This method and the three after it each log a parameterless event naming which preset card
     * was tapped.
     */
    private fun firstZoneSelectedRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VELOCITY_ZONES_FIRST_ZONE_SELECTED_EVENT.title, Bundle())
    }

    private fun secondZoneSelectedRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VELOCITY_ZONES_SECOND_ZONE_SELECTED_EVENT.title, Bundle())
    }

    private fun thirdZoneSelectedRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VELOCITY_ZONES_THIRD_ZONE_SELECTED_EVENT.title, Bundle())
    }

    private fun fourthZoneSelectedRecordToAnalytics() {
        firebaseAnalytics.logEvent(FirebaseAnalyticsEventsName.VELOCITY_ZONES_FOURTH_ZONE_SELECTED_EVENT.title, Bundle())
    }

    /**
     * Either a custom scaled pair, given max first and then min, or one of the four presets.
     * selectVelocityZoneRange resolves each one to scaled bounds.
     */
    sealed class VelocityZoneRange {
        class Custom(val maxValue: Int, val minValue: Int) : VelocityZoneRange()
        object VeryLightLoad : VelocityZoneRange()
        object LightLoad : VelocityZoneRange()
        object HeavyLoad : VelocityZoneRange()
        object VeryHeavyLoad : VelocityZoneRange()
    }
}

//region RangeSlider

internal fun RangeSlider.scaledInteger(index: Int): Int {
    // Slider positions are floats, and roundToInt rounds to the nearest integer with ties toward
    // positive infinity, so 124.5 reads as 125.
    return values[index].roundToInt()
}

internal fun RangeSlider.setScaledIntegerValues(adjustedValues: List<Int>) {
    // Inverse of scaledInteger: scaled integers become the float positions the slider holds.
    values = adjustedValues.map { it.toFloat() }
}
