package fit.vitruve.vitruve.presentation.views.trainingScreen

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory

// Supplies the factory that builds the injected training screen view model.
internal fun trainingScreenViewModelFactorySource(): () -> ViewModelProvider.Factory = {
    ViewModelFactory(trainingScreenViewModelSource())
}
