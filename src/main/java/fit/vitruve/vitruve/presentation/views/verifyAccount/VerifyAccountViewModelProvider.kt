/*
 * Builder handed to ViewModelFactory; each call returns the VerifyAccountViewModel obtained
 * through getInjected.
 */
package fit.vitruve.vitruve.presentation.views.verifyAccount

import androidx.lifecycle.ViewModel

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

object VerifyAccountViewModelProvider: () -> ViewModel {
    override fun invoke(): ViewModel {
        return getInjected(VerifyAccountViewModel::class)
    }
}
