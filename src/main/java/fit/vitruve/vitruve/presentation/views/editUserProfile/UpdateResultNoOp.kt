/*
 * Function object whose invoke does nothing, for callbacks needing no action.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

private object UpdateResultNoOp : () -> Unit {
    override fun invoke() {
        // no op
    }
}
