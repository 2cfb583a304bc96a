package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.widget.EditText

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants

internal class LiftWeightInputValidator(
    private val editText: EditText,
    private val activity: TrainingSummaryActivity
) : (String) -> Unit {
    override fun invoke(input: String) {
        // An empty field clears any error instead of being flagged.
        if (input.isEmpty()) {
            editText.error = null
            return
        }

        val min = TrainingConstants.MIN_LIFT_WEIGHT_IN_KG
        val max = TrainingConstants.MAX_LIFT_WEIGHT_IN_KG
        val value = activity.trainingSummaryViewModel.parseValue(input)

        // Unparseable input (null) and out-of-range weights share one error message.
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
