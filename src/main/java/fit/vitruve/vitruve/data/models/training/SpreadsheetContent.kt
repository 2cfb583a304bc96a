/*
 * Wraps spreadsheet text as one string in its own type.
 */
package fit.vitruve.vitruve.data.models.training

data class SpreadsheetContent(val spreadsheetContent: String)
