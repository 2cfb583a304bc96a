/*
 * Builds the deletion request DTO from a TrainingsToDelete, copying the exercise name and the
 * unfinished-only flag as they are.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.training.TrainingsToDeleteDto
import fit.vitruve.vitruve.domain.models.training.TrainingsToDelete

object TrainingsToDeleteMapper {
    fun entityToDto(entity: TrainingsToDelete): TrainingsToDeleteDto {
        return TrainingsToDeleteDto(
            // Milliseconds to epoch seconds
            dayTimestampInSeconds = entity.dayDate.time.div(1000),
            exerciseUniqueName = entity.exerciseUniqueName,
            onlyUnfinished = entity.onlyUnfinished
        )
    }
}
