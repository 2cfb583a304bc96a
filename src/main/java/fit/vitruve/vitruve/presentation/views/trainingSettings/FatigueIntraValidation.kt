/*
 * Checks an optional fatigue percentage field: empty or null input clears the error, a parsed
 * value accepted by percentageValidation1to99 clears it, and anything else shows the 1 to 99
 * message.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import com.google.android.material.textfield.TextInputEditText

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

internal class FatigueIntraValidation(
    private val fatigueIntraEditText: TextInputEditText,
    private val activity: TrainingSettingsActivity
) : (String?) -> Unit {

    override fun invoke(input: String?) {
        fatigueIntraEditText.error = when {
            input.isNullOrEmpty() -> null
            // The elvis operator binds inside the branch condition, so an unparseable value
            // becomes false and falls through to the error branch.
            activity.trainingSettingsViewModel.parseValue(input)
                ?.let(activity.trainingSettingsViewModel::percentageValidation1to99) ?: false -> null
            else -> ResourcesCompat(activity)
                .getString(R.string.vitruve_percentage_must_be_between_1_and_99)
        }
    }
}
