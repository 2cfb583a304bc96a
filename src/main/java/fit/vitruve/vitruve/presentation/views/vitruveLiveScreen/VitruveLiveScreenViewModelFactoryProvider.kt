/*
 * Builds a ViewModelProvider.Factory for VitruveLiveScreenViewModel by passing
 * InjectedVitruveLiveScreenViewModel, which resolves it through getInjected, to ViewModelFactory.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

import kotlin.jvm.functions.Function0

internal object VitruveLiveScreenViewModelFactoryProvider :
    Function0<ViewModelProvider.Factory> {
    override fun invoke() =
        ViewModelFactory<VitruveLiveScreenViewModel>(
            InjectedVitruveLiveScreenViewModel
        )
}
