/*
 * Turns user-typed numbers into BigDecimal with the locale's NumberFormat, returning null for
 * blank, partly numeric or unparseable input and reporting failures to Crashlytics.
 */
package fit.vitruve.vitruve.presentation.utils

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.ParseException
import java.text.ParsePosition
import java.util.Locale

class DataParserUtils {
    fun parseInputStringToBigDecimal(string: String, locale: Locale): BigDecimal? {

        if (string.trim().isEmpty()) {
            return null
        }

        return try {
            val numberFormat = NumberFormat.getInstance(locale)
            val position = ParsePosition(0)
            val value = numberFormat.parse(string, position)
            // Parsing must consume everything but trailing spaces: with a German locale "1.234,5"
            // ends at index 7 and gives 1234.5, while "12abc" stops at 2 and throws.
            if (position.index != string.trimEnd().length) {
                throw ParseException("Unparseable number: \"$string\"", position.index)
            }

            value?.toString()?.let { parsedValue ->
                parsedValue.toBigDecimal()
            }

        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            null
        }
    }
}
