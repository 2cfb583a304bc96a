/*
 * A serializable test set holding the lift weight, the mean propulsive velocity and its
 * repetitions. The velocity property returns meanPropulsiveVelocity to satisfy CommonEquationTest.
 */
package fit.vitruve.vitruve.presentation.models

import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import java.io.Serializable
import java.math.BigDecimal

data class EquationTest(
    override var liftWeight: BigDecimal,
    var meanPropulsiveVelocity: BigDecimal,
    val repetitions: List<NewTrainingRepetition>,
) : Serializable, CommonEquationTest {
    override val velocity: BigDecimal
        get() = meanPropulsiveVelocity
}
