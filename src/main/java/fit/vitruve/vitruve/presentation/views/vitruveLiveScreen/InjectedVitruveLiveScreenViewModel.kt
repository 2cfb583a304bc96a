/*
 * Resolves VitruveLiveScreenViewModel through getInjected on every invocation, exposed as a
 * no-argument function.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected


internal object InjectedVitruveLiveScreenViewModel :
    Function0<VitruveLiveScreenViewModel> {
    override fun invoke() = getInjected(VitruveLiveScreenViewModel::class)
}
