/*
 * A three-way comparison outcome whose compareValue maps EQUAL, ASCENDING and DESCENDING to 0, 1
 * and −1, with equality shortcuts.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

enum class StringComparisonResult(val compareValue: Int) {
    EQUAL(0),
    ASCENDING(1),
    DESCENDING(-1);

    val isEqual: Boolean
        get() = this == EQUAL

    val isNotEqual: Boolean
        get() = isEqual.not()
}
