/*
 * Validation outcome for a range field: valid, an error with a string resource, or a value error
 * carrying formatted minimum and maximum bounds plus unit symbol.
 */
package fit.vitruve.vitruve.presentation.models

import androidx.annotation.StringRes

sealed class ValueRangeFieldValidationState {
    object Valid : ValueRangeFieldValidationState()
    data class Error(@StringRes val errorMessage: Int) : ValueRangeFieldValidationState()
    data class ValueError(
        @StringRes val errorMessage: Int,
        val formattedMinimumValidValue: String,
        val formattedMaximumValidValue: String,
        val unitSymbol: String
    ) : ValueRangeFieldValidationState()
}
