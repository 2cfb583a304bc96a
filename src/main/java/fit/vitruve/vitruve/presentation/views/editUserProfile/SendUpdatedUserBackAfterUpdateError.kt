/*
 * Function object that, when invoked, passes the UpdateUserResult it was built with to the
 * dialog's sendUpdatedUserBack.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import fit.vitruve.vitruve.presentation.models.UpdateUserResult

private class SendUpdatedUserBackAfterUpdateError(
    private val dialog: EditUserBottomDialog,
    private val updateUserDataResult: UpdateUserResult
) :
    () -> Unit {
    override fun invoke() {
        dialog.sendUpdatedUserBack(updateUserDataResult)
    }
}
