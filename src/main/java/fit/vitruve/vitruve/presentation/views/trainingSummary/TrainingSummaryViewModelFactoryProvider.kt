/*
 * Builds a ViewModelProvider.Factory that creates the view model through
 * InjectedTrainingSummaryViewModel; each call makes a new factory.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

internal object TrainingSummaryViewModelFactoryProvider : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return ViewModelFactory(InjectedTrainingSummaryViewModel)
    }
}
