/*
 * Holds the validation result for each field of the profile form. isDataValid is recomputed on
 * every read and is true only when name, last name, height and body weight are all in their Valid
 * state. Any other state in a single field makes the whole form invalid.
 */
package fit.vitruve.vitruve.presentation.models

data class EditUserProfileFormState(
    val nameValidationState: IntValueRangeFieldValidationState,
    val lastNameValidationState: IntValueRangeFieldValidationState,
    val heightValidationState: ValueRangeFieldValidationState,
    val bodyWeightValidationState: ValueRangeFieldValidationState,
) {
    val isDataValid: Boolean
        get() = nameValidationState is IntValueRangeFieldValidationState.Valid &&
            lastNameValidationState is IntValueRangeFieldValidationState.Valid &&
            heightValidationState is ValueRangeFieldValidationState.Valid &&
            bodyWeightValidationState is ValueRangeFieldValidationState.Valid
}
