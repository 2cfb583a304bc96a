/*
 * Builds the launch intent for the enter-weight screen and reads it back. The init block stores
 * each Data field as an extra keyed by the name of its Key constant. Data's intent constructor
 * casts those same extras back.
 */
package fit.vitruve.vitruve.presentation.views.enterWeight

import android.content.Context
import android.content.Intent
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.models.EquationTestType
import java.math.BigDecimal

class EnterWeightActivityIntent(
    context: Context,
    @get:JvmName("getData_2") val data: Data
) : Intent(context, EnterWeightActivity::class.java) {

    init {
        putExtra(Key.EXERCISE.name, data.exercise)
        putExtra(Key.RANGE_OF_MOTION.name, data.rangeOfMotion)
        putExtra(Key.TEST_TYPE.name, data.testType)
    }

    private enum class Key {
        EXERCISE,
        RANGE_OF_MOTION,
        TEST_TYPE
    }

    class Data(
        val exercise: Exercise,
        val rangeOfMotion: BigDecimal,
        val testType: EquationTestType? = null
    ) {
        /**
         * A missing exercise or range extra makes its non-null cast throw. An absent test type
         * becomes null.
         */
        constructor(intent: Intent) : this(
            intent.getSerializableExtra(Key.EXERCISE.name) as Exercise,
            intent.getSerializableExtra(Key.RANGE_OF_MOTION.name) as BigDecimal,
            intent.getSerializableExtra(Key.TEST_TYPE.name) as EquationTestType?
        )
    }
}
