/*
 * Converts an exercise icon DTO into a presentation ExerciseIcon, copying its image path and
 * unique name.
 */
package fit.vitruve.vitruve.data.models.mappers

import fit.vitruve.vitruve.data.models.exercise.ExerciseIconDto
import fit.vitruve.vitruve.presentation.models.ExerciseIcon

object ExerciseMapper {

    fun ExerciseIconDto.toExerciseIcon(): ExerciseIcon {
        return ExerciseIcon(this.imagePath, this.uniqueName)
    }
}
