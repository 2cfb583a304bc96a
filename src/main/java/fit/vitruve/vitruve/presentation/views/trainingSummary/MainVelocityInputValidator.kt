/*
 * Validates typed velocity text for an EditText. Empty input clears the error. Text that the view
 * model cannot convert, or that fails its repetition-speed check, gets an error message with the
 * limits.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.widget.EditText

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

internal class MainVelocityInputValidator(
    private val editText: EditText,
    private val activity: TrainingSummaryActivity
) : (String) -> Unit {
    override fun invoke(input: String) {
        if (input.isEmpty()) {
            editText.error = null
            return
        }

        // Unlike the lift-weight limits, these constants go into the message unconverted, always
        // with the m/s symbol.
        val min = TrainingConstants.MIN_REPETITION_SPEED_IN_METERS_PER_SECOND
        val max = TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND
        val value = activity.trainingSummaryViewModel.convertValue(UnitWithValue.InputSpeed(input))

        if (value == null ||
            !activity.trainingSummaryViewModel.validateRepetitionSpeed(value)
        ) {
            editText.error = ResourcesCompat(activity).getString(
                R.string.vitruve_invalid_velocity, min, max, "m/s"
            )
        } else {
            editText.error = null
        }
    }
}
