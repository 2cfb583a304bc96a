/*
 * Validates the speed text and refreshes the stop-velocity label, mirroring
 * FatigueBetweenValidation with the speed field as the one being edited. The speed is wrapped as
 * an InputSpeed and passed to convertValue; when that returns non-null, the result comes from
 * oneRepMaxThresholdValidation on the raw text. The speed field error names the minimum and
 * maximum repetition speeds in m/s. An empty percentage field is flagged as required, and the
 * label shows a formatted stop velocity only when both fields are free of errors.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import com.google.android.material.textfield.TextInputEditText

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.LayoutTrainingSettingsFatigueDialogBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

internal class FatigueSpeedValidation(
    private val speedEditText: TextInputEditText,
    private val activity: TrainingSettingsActivity,
    private val fatigueBetweenPercentageEditText: TextInputEditText,
    private val fatigueDialogBinding: LayoutTrainingSettingsFatigueDialogBinding
) : (String?) -> Unit {

    override fun invoke(input: String?) {
        // A null input or a failed conversion yields false, and oneRepMaxThresholdValidation is
        // only consulted after convertValue succeeds.
        val speedInputValidation = input?.let { UnitWithValue.InputSpeed(it) }?.let {
            activity.trainingSettingsViewModel.convertValue(it)
                ?.let { activity.trainingSettingsViewModel.oneRepMaxThresholdValidation(input) }
        } ?: false
        speedEditText.error = when {
            speedInputValidation -> null
            else -> ResourcesCompat(activity)
                .getString(
                    R.string.vitruve_speed_validation_error,
                    TrainingConstants.MIN_REPETITION_SPEED_IN_METERS_PER_SECOND,
                    TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND,
                    "m/s"
                )
        }
        // The existing-error check keeps a 1 to 99 message from being overwritten with the
        // required-field message.
        if (fatigueBetweenPercentageEditText.text.isNullOrEmpty() && fatigueBetweenPercentageEditText.error == null) {
            fatigueBetweenPercentageEditText.error = ResourcesCompat(activity)
                .getString(R.string.vitruve_required_field)
        }
        if (speedInputValidation && fatigueBetweenPercentageEditText.error == null && input != null) {
            fatigueDialogBinding.textViewStopVelocity.text = ResourcesCompat(activity)
                .getString(
                    R.string.vitruve_stop_velocity,
                    activity.formattedStopVelocity(
                        fatigueBetweenPercentageEditText.text.toString(),
                        input
                    )
                )
        } else {
            fatigueDialogBinding.textViewStopVelocity
                .text = ResourcesCompat(activity).getString(
                R.string.vitruve_stop_velocity,
                ResourcesCompat(activity).getString(R.string.vitruve_no_data_space)
            )
        }
    }
}
