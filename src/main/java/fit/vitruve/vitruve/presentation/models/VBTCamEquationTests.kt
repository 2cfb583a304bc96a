/*
 * Groups four nullable tests, from veryLight to heavy, plus oneRepMaxVelocity; every field is
 * mutable and defaulted.
 */
package fit.vitruve.vitruve.presentation.models

import java.io.Serializable
import java.math.BigDecimal

/**
 * The default is built from a string, so the BigDecimal is exactly 0.22 with scale 2.
 */
data class VBTCamEquationTests(override var veryLight: VBTCamEquationTest? = null,
						  override var light: VBTCamEquationTest? = null,
						  override var medium: VBTCamEquationTest? = null,
						  override var heavy: VBTCamEquationTest? = null,
						  override var oneRepMaxVelocity: BigDecimal = BigDecimal(("0.22"))) : Serializable, CommonEquationTests
