/*
 * Marks VitruveIdlingResource as idle by passing true to setIdle when invoked.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource

internal object IdleRangeOfMotion : () -> Unit {

    override fun invoke() {
        VitruveIdlingResource.setIdle(true)
    }
}
