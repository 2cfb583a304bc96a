/*
 * Serializable exercise template holding identifiers, media paths, tags, muscle data, an optional
 * formula and training metrics; toNewExercise copies most fields into a NewExercise, leaving out
 * both metric fields.
 */
package fit.vitruve.vitruve.domain.models.exercise

import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup
import fit.vitruve.vitruve.data.models.training.TrainingMetric

import java.io.Serializable

data class ExerciseTemplate (
    val firebaseID: String,
    val templateID: String,
    val uniqueName: String,
    val imagePath: String?,
    val tags: List<String>,
    val predominantWorkGroup: MuscleWorkGroup?,
    val musclesIDs: List<String>,
    val videoURL: String?,
    val formula: ExerciseFormula?,
    val mainMetric: TrainingMetric,
    val secondaryMetrics: List<TrainingMetric>
) : Serializable
