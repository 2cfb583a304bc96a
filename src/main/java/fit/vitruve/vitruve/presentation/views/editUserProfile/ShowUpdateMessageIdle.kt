/*
 * Function object that marks VitruveIdlingResource as idle when it is invoked.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import fit.vitruve.vitruve.presentation.utils.VitruveIdlingResource

private object ShowUpdateMessageIdle : () -> Unit {
    override fun invoke() {
        VitruveIdlingResource.setIdle(true)
    }
}
