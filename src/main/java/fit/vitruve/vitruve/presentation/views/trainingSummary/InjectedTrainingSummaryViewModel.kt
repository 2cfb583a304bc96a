/*
 * Supplies TrainingSummaryViewModel from the dependency-injection lookup, typed as a
 * ViewModel-returning function so a view model factory can take it.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import androidx.lifecycle.ViewModel

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

internal object InjectedTrainingSummaryViewModel : () -> ViewModel {
    override fun invoke(): TrainingSummaryViewModel {
        return getInjected(TrainingSummaryViewModel::class)
    }

}
