/*
 * Validates the fatigue percentage text each time it is passed in and keeps the stop-velocity
 * label in step with it. It checks the percentage through the activity's view model, sets or
 * clears that field's error, and marks the paired velocity field as required when it is empty. The
 * label shows a formatted stop velocity only when the percentage is valid and the velocity field
 * has no error; otherwise it shows a no-data placeholder. FatigueSpeedValidation does the same
 * with the two fields' roles swapped.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import android.view.inputmethod.EditorInfo

import com.google.android.material.textfield.TextInputEditText

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.LayoutTrainingSettingsFatigueDialogBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

internal class FatigueBetweenValidation(
    private val fatigueBetweenPercentageEditText: TextInputEditText,
    private val activity: TrainingSettingsActivity,
    private val fatigueBetweenVelocityEditText: TextInputEditText,
    private val fatigueDialogBinding: LayoutTrainingSettingsFatigueDialogBinding
) : (String?) -> Unit {

    override fun invoke(input: String?) {
        fatigueBetweenPercentageEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        // A null input, an unparseable value or a value outside 1 to 99 all yield false.
        val betweenPercentageInputValidation = input?.let {
            activity.trainingSettingsViewModel.parseValue(it)
                ?.let { activity.trainingSettingsViewModel.percentageValidation1to99(it) }
        } ?: false
        fatigueBetweenPercentageEditText.error = when {
            betweenPercentageInputValidation -> null
            else -> ResourcesCompat(activity)
                .getString(R.string.vitruve_percentage_must_be_between_1_and_99)
        }
        // This runs before the label update, so an empty velocity field gets an error here and
        // forces the placeholder below. Checking for an existing error avoids replacing a
        // speed-range message.
        if (fatigueBetweenVelocityEditText.text.isNullOrEmpty()
            && fatigueBetweenVelocityEditText.error == null
        ) {
            fatigueBetweenVelocityEditText.error = ResourcesCompat(activity)
                .getString(R.string.vitruve_required_field)
        }
        if (betweenPercentageInputValidation
            && fatigueBetweenVelocityEditText.error == null
            && input != null
        ) {
            fatigueDialogBinding.textViewStopVelocity.text = ResourcesCompat(activity)
                .getString(
                    R.string.vitruve_stop_velocity,
                    activity.formattedStopVelocity(
                        input,
                        fatigueBetweenVelocityEditText.text.toString()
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
