/*
 * Collects the validation state of each registration form field and reduces them to a single pass
 * or fail. Name, height and body weight use range-based validation types from the shared models
 * package. The remaining four fields use the registration-specific valid-or-error type.
 */
package fit.vitruve.vitruve.presentation.models.completeRegistration

import fit.vitruve.vitruve.presentation.models.IntValueRangeFieldValidationState
import fit.vitruve.vitruve.presentation.models.ValueRangeFieldValidationState

data class RegistrationFormState(
val nameValidationState: IntValueRangeFieldValidationState,
val systemOfMeasurementValidationState: CompleteRegistrationFieldValidationState,
val heightValidationState: ValueRangeFieldValidationState,
val bodyWeightValidationState: ValueRangeFieldValidationState,
val profileTypeValidationState: CompleteRegistrationFieldValidationState,
val genderValidationState: CompleteRegistrationFieldValidationState,
val sportValidationState: CompleteRegistrationFieldValidationState
) {

    /**
     * True only when all seven states are their Valid case; evaluation stops at the first field
     * that is not, checking name first and sport last.
     */
    fun isDataValid() = nameValidationState is IntValueRangeFieldValidationState.Valid
            && systemOfMeasurementValidationState is CompleteRegistrationFieldValidationState.Valid
            && heightValidationState is ValueRangeFieldValidationState.Valid
            && bodyWeightValidationState is ValueRangeFieldValidationState.Valid
            && profileTypeValidationState is CompleteRegistrationFieldValidationState.Valid
            && genderValidationState is CompleteRegistrationFieldValidationState.Valid
            && sportValidationState is CompleteRegistrationFieldValidationState.Valid
}
