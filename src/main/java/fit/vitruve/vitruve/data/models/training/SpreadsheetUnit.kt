/*
 * Spreadsheet unit systems; each rawValue matches its constant's name exactly.
 */
package fit.vitruve.vitruve.data.models.training

import java.io.Serializable

enum class SpreadsheetUnit(val rawValue: String): Serializable {
    SI("SI"),
    IMPERIAL("IMPERIAL")
}
