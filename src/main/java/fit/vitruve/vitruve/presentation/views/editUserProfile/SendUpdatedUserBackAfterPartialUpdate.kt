package fit.vitruve.vitruve.presentation.views.editUserProfile

import fit.vitruve.vitruve.presentation.models.UpdateUserResult

/**
 * Same as SendUpdatedUserBackAfterUpdateError: forwards the stored result to the dialog.
 */
private class SendUpdatedUserBackAfterPartialUpdate(
    private val dialog: EditUserBottomDialog,
    private val updateUserDataResult: UpdateUserResult
) :
    () -> Unit {
    override fun invoke() {
        dialog.sendUpdatedUserBack(updateUserDataResult)
    }
}
