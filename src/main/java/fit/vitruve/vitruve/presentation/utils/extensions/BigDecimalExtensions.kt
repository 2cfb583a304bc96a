/*
 * Compares decimals by numeric value, ignoring scale, so 0.00 equals zero and null counts as zero.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import java.math.BigDecimal

fun BigDecimal?.isZeroOrNull(): Boolean = this?.isEqualTo(BigDecimal.ZERO) ?: true

infix fun BigDecimal.isEqualTo(other: BigDecimal) = this.compareTo(other) == 0
