package fit.vitruve.vitruve.presentation.views.signUp

import androidx.lifecycle.ViewModel
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

/** Resolves the [SignUpViewModel] instance from the DI container. */
internal object SignUpViewModelInstanceProvider : () -> ViewModel {
    override fun invoke(): ViewModel {
        // The SignUpViewModel is obtained through getInjected, not constructed here.
        return getInjected(SignUpViewModel::class)
    }
}
