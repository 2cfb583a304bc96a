/*
 * Turns a BigDecimal into a locale-formatted string, with an optional unit symbol appended after a
 * space.
 */
package fit.vitruve.vitruve.presentation.utils.units

import fit.vitruve.vitruve.presentation.utils.extensions.empty
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class ValueFormatter {
    /**
     * For example, 1234.5 with Locale.US and the defaults gives "1,234.5"; with includeSymbol =
     * true and symbol "kg" it gives "1,234.5 kg".
     */
    fun genericFormat(
        value: BigDecimal,
        locale: Locale,
        symbol: String = String.empty,
        includeSymbol: Boolean = false,
        isGroupingUsed: Boolean = true,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0
    ): String {
        val format = NumberFormat.getInstance(locale)
        format.minimumFractionDigits = minimumFractionDigits
        format.maximumFractionDigits = maximumFractionDigits
        // The formatter receives the BigDecimal itself, so 1.005 with two fraction digits rounds
        // up to 1.01 and not down.
        format.roundingMode = RoundingMode.HALF_UP
        format.isGroupingUsed = isGroupingUsed

        val formattedNumberWithoutSymbol = format.format(value)
        // The symbol needs both the flag and a non-empty string, so a blank symbol never leaves a
        // trailing space.
        return if (!includeSymbol || symbol.isEmpty()) {
            formattedNumberWithoutSymbol
        } else {
            "$formattedNumberWithoutSymbol $symbol"
        }
    }
}
