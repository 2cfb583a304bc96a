/*
 * Outcome of checking an integer field: valid, out of range with bounds, or a general error.
 */
package fit.vitruve.vitruve.presentation.models

sealed class IntValueRangeFieldValidationState {

    object Valid : IntValueRangeFieldValidationState()

    /**
     * The error message is an Int, and the two bounds let the message show the allowed range.
     */
    data class ValueError(
        val errorMessage: Int,
        val formattedMinimumValidValue: Int,
        val formattedMaximumValidValue: Int
    ) : IntValueRangeFieldValidationState()

    data class Error(val errorMessage: Int) : IntValueRangeFieldValidationState()
}
