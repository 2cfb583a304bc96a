/*
 * Validates typed lift-weight text and sets or clears the EditText's error to match. The text is
 * converted through the activity's view model. A value that cannot be converted (null), or that
 * fails the view model's lift-weight check, gets an error message. That message holds the allowed
 * range and the unit symbol.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.widget.EditText

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

internal class LiftWeightInputValidator(
    private val editText: EditText,
    private val activity: TrainingSummaryActivity
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Empty input counts as not yet entered, so any earlier error is removed rather than a new
        // one shown.
        if (input.isEmpty()) {
            editText.error = null
            return
        }

        // The limits are in kilograms, as the validation takes them; the message shows them in the
        // user's units, like the value typed.
        val min = activity.trainingSummaryViewModel.convertAndFormat(UnitWithValue.SIWeight(TrainingConstants.MIN_LIFT_WEIGHT_IN_KG), includeSymbol = false)
        val max = activity.trainingSummaryViewModel.convertAndFormat(UnitWithValue.SIWeight(TrainingConstants.MAX_LIFT_WEIGHT_IN_KG), includeSymbol = false)
        val value = activity.trainingSummaryViewModel.convertValue(UnitWithValue.InputWeight(input))

        if (value == null || !activity.trainingSummaryViewModel.validateLiftWeight(value)) {
            editText.error = ResourcesCompat(activity).getString(
                R.string.vitruve_invalid_lift_weight,
                min, max,
                when (activity.sessionData.user.preferredSystemOfMeasurement) {
                    SystemOfMeasurement.METRIC -> "kg"
                    SystemOfMeasurement.IMPERIAL -> "lb"
                }
            )
        } else {
            editText.error = null
        }
    }
}
