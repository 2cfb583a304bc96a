/*
 * Pairs a spreadsheet's text content with a date.
 */
package fit.vitruve.vitruve.presentation.models

import java.util.Date

data class SpreadsheetResult(val content:String,val date:Date)
