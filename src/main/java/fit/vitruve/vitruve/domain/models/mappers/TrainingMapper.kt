/*
 * Converts a stored TrainingDto into the Training domain model, in that direction only, turning
 * zero-valued records into null and filling defaults for optional fields.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.training.TrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.domain.models.training.Training
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull

object TrainingMapper {

    fun dtoToEntity(dto: TrainingDto): Training {
        // Most record fields pass through takeIf, so any value for which isZeroOrNull is true
        // becomes null: a highestPeakPower of 0 arrives as null, while 350 stays 350.
        // highestLiftWeight is copied as is. startDate must be present but endDate may be null. A
        // missing metric defaults to MEAN_PROPULSIVE_VELOCITY and a missing camera flag to false.
        return Training(
            id = dto.id,
            highestPeakPower = dto.highestPeakPower.takeIf { !it.isZeroOrNull() },
            trainingSetCollectionId = dto.trainingSetCollectionId,
            highestMeanPower = dto.highestMeanPower.takeIf { !it.isZeroOrNull() },
            highestLiftWeight = dto.highestLiftWeight,
            highestOneRepetitionMaximum = dto.highestOneRepetitionMaximum.takeIf { !it.isZeroOrNull() },
            fastestPeakVelocity = dto.fastestPeakVelocity.takeIf { !it.isZeroOrNull() },
            fastestAverageVelocity = dto.fastestAverageVelocity.takeIf { !it.isZeroOrNull() },
            highestPeakForce = dto.highestPeakForce.takeIf { !it.isZeroOrNull() },
            athleteBodyWeight = dto.athleteBodyWeight.takeIf { !it.isZeroOrNull() },
            startDate = dto.startDate.toDate(),
            endDate = dto.endDate?.toDate(),
            comments = dto.comments,
            exerciseId = dto.exerciseId,
            exerciseUniqueName = dto.exerciseUniqueName,
            mainVelocityMetric = dto.mainVelocityMetric ?: MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY,
            createdWithVBTCam = dto.createdWithVBTCam ?: false,
        )
    }
}
