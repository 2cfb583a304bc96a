/*
 * Wraps a list of new training repetitions in a Serializable data class that compares by value.
 */
package fit.vitruve.vitruve.presentation.views.trainingScreen

import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import java.io.Serializable

data class VitruveLiveRepetitionsList (

        val repetitions: List<NewTrainingRepetition>

) : Serializable
