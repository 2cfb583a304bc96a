/*
 * Sealed formula mapping error whose FieldError lists the names of fields that had no value.
 */
package fit.vitruve.vitruve.domain.models.errors

sealed class VitruveFormulaMapperError(
    message: String?,
    cause: Throwable?
) : Throwable(message, cause) {
  class FieldError(val missingValueFieldNames: List<String>) :
      VitruveFormulaMapperError("Formula mapper field error", null)
}
