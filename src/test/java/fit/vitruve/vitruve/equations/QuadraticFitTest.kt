/*
 * Calls TrainingUtils.quadraticFormulaAndFormulaTest directly on four loads and a 1RM velocity. In
 * the first case the loads lie on v = 1.2 − 0.01·w, so 0.2 m/s gives w = 100 kg. The loads are
 * then 20 to 80 % of that 1RM, which gives % = 120 − 100·v.
 */
package fit.vitruve.vitruve.equations

import fit.vitruve.vitruve.presentation.models.EquationTest
import fit.vitruve.vitruve.presentation.models.EquationTests
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

/**
 * The equation of the four loads: the weight-velocity line gives the 1RM at the 1RM velocity, and
 * the equation is the line of the loads' percentages of that 1RM against their velocities.
 */
class QuadraticFitTest {

    private fun load(weight: String, velocity: String) =
        EquationTest(BigDecimal(weight), BigDecimal(velocity), emptyList())

    @Test
    fun fourLoadsOnALineGiveThatLineAndThe1RmAtThe1RmVelocity() {
        val tests = EquationTests(
            load("20", "1.0"), load("40", "0.8"), load("60", "0.6"), load("80", "0.4"), BigDecimal("0.2")
        )

        val (formula, formulaTest) = TrainingUtils.quadraticFormulaAndFormulaTest(tests)!!

        assertEquals(100.0, formulaTest.oneRepetitionMaximumWeight.toDouble(), 1e-9)
        assertEquals(0.0, formula.a, 0.0)
        assertEquals(-100.0, formula.b, 1e-9)
        assertEquals(120.0, formula.c, 1e-9)
        // An exact line rounds to an r2 of 1.000, kept at three decimals.
        assertEquals(BigDecimal("1.000"), formula.roundedR2)
    }

    @Test
    fun scatteredLoadsLowerR2AndAMissingLoadGivesNoEquation() {
        val scattered = EquationTests(
            load("20", "1.0"), load("40", "0.7"), load("60", "0.65"), load("80", "0.4"), BigDecimal("0.2")
        )
        val r2 = TrainingUtils.quadraticFormulaAndFormulaTest(scattered)!!.first.roundedR2
        // The scattered velocities still fit well, but not perfectly.
        assertTrue("$r2", r2 > BigDecimal("0.9") && r2 < BigDecimal.ONE)

        // Removing one load makes the function return null instead of fitting three points.
        assertNull(TrainingUtils.quadraticFormulaAndFormulaTest(scattered.copy(medium = null)))
    }
}
