/*
 * Sealed errors for requesting a spreadsheet export: missing fields, an invalid format, or no
 * trainings to export.
 */
package fit.vitruve.vitruve.data.models.errors

sealed class GetSpreadsheetError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    object MissingMandatoryFields : GetSpreadsheetError("Missing mandatory fields")
    object InvalidFormat : GetSpreadsheetError("Invalid format")
    object NoTrainingsToExport : GetSpreadsheetError("No trainings to export")
}
