/*
 * Holds a, b and c coefficients with an r2 value.
 */
package fit.vitruve.vitruve.presentation.models

import java.math.BigDecimal
import java.math.RoundingMode

data class QuadraticFormula(
    val a: Double,
    val b: Double,
    val c: Double,
    val r2: Double
){
    /**
     * For example, 0.98765 becomes 0.988; a NaN or infinite r2 throws.
     */
    val roundedR2: BigDecimal
        get() = r2.toString().toBigDecimal().setScale(3, RoundingMode.HALF_UP)
}
