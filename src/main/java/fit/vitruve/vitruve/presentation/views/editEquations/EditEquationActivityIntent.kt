/*
 * Builds the Intent that opens EditEquationActivity, putting each optional test object in as a
 * serializable extra under an enum key's name. The nested Data class reads the same keys back, so
 * writer and reader must keep sharing those names.
 */
package fit.vitruve.vitruve.presentation.views.editEquations

import android.content.Context
import android.content.Intent

import fit.vitruve.vitruve.presentation.models.EquationTest
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTest

class EditEquationActivityIntent(
    context: Context,
    val data: Data
) : Intent(context, EditEquationActivity::class.java) {
    init {
        putExtra(Key.EQUATION_TEST.name, data.equationTest)
        putExtra(Key.EQUATION_VBT_TEST.name, data.equationVbtTest)
    }

    private enum class Key {
        EQUATION_TEST,
        EQUATION_VBT_TEST
    }

    class Data(
        val equationTest: EquationTest? = null,
        val equationVbtTest: VBTCamEquationTest? = null,
    ) {
        /**
         * A missing extra, or one of another type, becomes null through the safe cast instead of
         * throwing.
         */
        constructor(intent: Intent) : this(
            intent.getSerializableExtra(Key.EQUATION_TEST.name) as? EquationTest,
            intent.getSerializableExtra(Key.EQUATION_VBT_TEST.name) as? VBTCamEquationTest,
        )
    }
}
