/*
 * Helpers for comparing, stripping accents from and formatting strings. The comparison can trim
 * and lowercase each side with the root locale, then compares both with a collator for the default
 * locale.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

val String.Companion.empty: String
    get() {
        return ""
    }

fun String.localizedCaseInsensitiveCompare(
    other: String,
    trimLowercaseThis: Boolean = true,
    trimLowercaseOther: Boolean = true
): StringComparisonResult {
    val thisValue = if (trimLowercaseThis) {
        this.trim().lowercase(Locale.ROOT)
    } else {
        this
    }
    val otherValue = if (trimLowercaseOther) {
        other.trim().lowercase(Locale.ROOT)
    } else {
        other
    }
    // A new collator is built on each call. PRIMARY strength ignores case and accents, so "Résumé"
    // and "resume" compare as 0.
    val comparator = Collator.getInstance().apply {
        strength = Collator.PRIMARY
    }

    val compared = comparator.compare(thisValue, otherValue)
    return when {
        compared == 0 -> StringComparisonResult.EQUAL
        compared < 0 -> StringComparisonResult.DESCENDING
        compared > 0 -> StringComparisonResult.ASCENDING
        else -> error(Unit)
    }
}

/**
 * NFD splits "é" into "e" plus a combining acute accent, and the regex then deletes that mark, so
 * "café" becomes "cafe".
 */
fun String.removingDiacritics(): String {
    return Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(
            regex = "\\p{InCombiningDiacriticalMarks}+".toRegex(),
            replacement = ""
        )
}

fun String.formatOrNull(pattern: String): String? {
    return String.format(pattern, this)
}
