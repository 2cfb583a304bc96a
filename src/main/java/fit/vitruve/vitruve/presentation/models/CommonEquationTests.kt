/*
 * The velocity at one-repetition maximum, plus up to four tests from very light to heavy; any of
 * the four can be null.
 */
package fit.vitruve.vitruve.presentation.models

import java.math.BigDecimal

interface CommonEquationTests {
    val oneRepMaxVelocity: BigDecimal
    val veryLight: CommonEquationTest?
    val light: CommonEquationTest?
    val medium: CommonEquationTest?
    val heavy: CommonEquationTest?
}
