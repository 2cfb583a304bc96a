/*
 * Builds the training settings view model as a no-argument function object through getInjected on
 * TrainingSettingsViewModel.
 */
package fit.vitruve.vitruve.presentation.views.trainingSettings

import androidx.lifecycle.ViewModel

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

internal object TrainingSettingsViewModelCreator : () -> ViewModel {

    override operator fun invoke(): ViewModel =
        TrainingSettingsViewModel::class.getInjected()
}
