package fit.vitruve.vitruve.presentation.views.trainingScreen

import androidx.lifecycle.ViewModel

import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

// Creates the training screen view model from the dependency container.
internal fun trainingScreenViewModelSource(): () -> ViewModel = {
    getInjected(TrainingScreenViewModel::class)
}
