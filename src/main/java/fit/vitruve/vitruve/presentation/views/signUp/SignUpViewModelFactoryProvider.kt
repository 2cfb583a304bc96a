package fit.vitruve.vitruve.presentation.views.signUp

import androidx.lifecycle.ViewModelProvider
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

/** Supplies the factory that creates [SignUpViewModel] from the DI container. */
internal object SignUpViewModelFactoryProvider : () -> ViewModelProvider.Factory {
    /**
     * Returns a new factory each time it is called; the factory gets its instances from
     * SignUpViewModelInstanceProvider.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return ViewModelFactory(SignUpViewModelInstanceProvider)
    }
}
