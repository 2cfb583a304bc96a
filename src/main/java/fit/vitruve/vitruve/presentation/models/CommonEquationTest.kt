/*
 * A lift weight and the velocity measured at it, shared by the equation test models.
 */
package fit.vitruve.vitruve.presentation.models

import java.math.BigDecimal

interface CommonEquationTest {
    val liftWeight: BigDecimal
    val velocity: BigDecimal
}
