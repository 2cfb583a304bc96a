/*
 * Supplies a ViewModelProvider.Factory for the create-exercise screen. Each call builds a new
 * ViewModelFactory that wraps a lambda, which obtains CreateExerciseViewModel through getInjected.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.createExercise

import androidx.lifecycle.ViewModelProvider

import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected

object CreateExerciseViewModelFactoryProvider : () -> ViewModelProvider.Factory {
    override fun invoke() = ViewModelFactory { CreateExerciseViewModel::class.getInjected() }
}
