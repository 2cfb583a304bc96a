package fit.vitruve.vitruve.presentation.views.trainingSummary

import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource

/**
 * Action run when saving the training.
 *
 * Executes [VitruveIdlingResource.setIdle].
 */
internal object SetVitruveIdleAction : () -> Unit {
    /**
     * A stateless singleton, so every save shares this one instance.
     */
    override fun invoke() {
        VitruveIdlingResource.setIdle(true)
    }
}
