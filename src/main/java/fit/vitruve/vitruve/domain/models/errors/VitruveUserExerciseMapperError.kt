/*
 * Sealed user-exercise mapping error with three cases: missing field names, the nested
 * VitruveFormulaMapperError list from its formulas, or a deleted exercise. Each case has a fixed
 * message and no cause.
 */
package fit.vitruve.vitruve.domain.models.errors

sealed class VitruveUserExerciseMapperError(message: String?,
    cause: Throwable?) : Throwable(message, cause) {
  class FieldError(val missingValueFieldNames: List<String>) :
      VitruveUserExerciseMapperError("User exercise mapper field error", null)

  class FormulasMappingError(val formulaMapperErrors: List<VitruveFormulaMapperError>) :
      VitruveUserExerciseMapperError("User exercise formula mapper error", null)

  class ExerciseDeleted() : VitruveUserExerciseMapperError("User exercise is deleted", null)
}
