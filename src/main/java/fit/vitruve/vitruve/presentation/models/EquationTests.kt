/*
 * Groups four optional test slots and a one-rep-max velocity, overriding the properties declared
 * by CommonEquationTests.
 */
package fit.vitruve.vitruve.presentation.models

import java.io.Serializable
import java.math.BigDecimal

/**
 * Each slot starts null and can be set on its own, and Serializable lets the whole set be passed
 * intact.
 */
data class EquationTests(
    override var veryLight: EquationTest? = null,
    override var light: EquationTest? = null,
    override var medium: EquationTest? = null,
    override var heavy: EquationTest? = null,
    override var oneRepMaxVelocity: BigDecimal = BigDecimal.valueOf(0.22)
) : Serializable, CommonEquationTests
