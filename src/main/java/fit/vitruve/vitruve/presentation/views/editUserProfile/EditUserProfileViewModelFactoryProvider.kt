/*
 * Supplies a ViewModelProvider.Factory by wrapping the InjectEditUserProfileViewModel creator in a
 * new ViewModelFactory on each call.
 */
package fit.vitruve.vitruve.presentation.views.editUserProfile

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

internal object EditUserProfileViewModelFactoryProvider : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        ViewModelFactory(InjectEditUserProfileViewModel)
}
