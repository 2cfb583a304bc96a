/*
 * Creator function that returns the EditUserProfileViewModel resolved by getInjected, and that the
 * edit-profile ViewModel factory wraps.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import androidx.lifecycle.ViewModel

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

internal object InjectEditUserProfileViewModel : () -> ViewModel {
    override fun invoke(): ViewModel = getInjected(EditUserProfileViewModel::class)
}
