/*
 * Supplies the factory that VerifyAccountActivity passes to viewModels, wrapping
 * VerifyAccountViewModelProvider in a new ViewModelFactory on each call.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

object VerifyAccountViewModelFactoryProvider: () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return ViewModelFactory(
            builder = VerifyAccountViewModelProvider
        )
    }
}
