/*
 * Holds one lift's weight, average velocity and range of motion.
 */
package fit.vitruve.vitruve.presentation.models

import java.io.Serializable
import java.math.BigDecimal

data class VBTCamEquationTest(override var liftWeight: BigDecimal,
						 var averageVelocity: BigDecimal,
						 val rangeOfMotion: BigDecimal) : Serializable, CommonEquationTest {
	/**
	 * Reads averageVelocity on each access, so it follows later changes to that var.
	 */
	override val velocity: BigDecimal get() = averageVelocity
}
