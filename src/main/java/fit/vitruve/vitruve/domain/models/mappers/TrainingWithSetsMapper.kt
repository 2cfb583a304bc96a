/*
 * Converts a training DTO into the domain TrainingWithSets, mapping its sets through
 * TrainingSetMapper and its dates through toDate. Most metric fields are cleaned so that any value
 * isZeroOrNull reports comes through as null rather than zero, and the two optional settings get
 * fixed defaults.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.training.TrainingWithSetsDto
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.domain.models.training.TrainingWithSets
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull

object TrainingWithSetsMapper {
    fun dtoToEntity(
        dto: TrainingWithSetsDto,
    ): TrainingWithSets {
        return TrainingWithSets(
            id = dto.id,
            peakPowerRecord = if(dto.peakPowerRecord.isZeroOrNull()) null else dto.peakPowerRecord ,
            trainingSets = TrainingSetMapper.dtoListToEntities(dto.trainingSets),
            highestMeanPower = if(dto.highestMeanPower.isZeroOrNull()) null else dto.highestMeanPower,
            highestLiftWeight = dto.highestLiftWeight,
            highestOneRepetitionMaximum = if(dto.highestOneRepetitionMaximum.isZeroOrNull()) null else dto.highestOneRepetitionMaximum,
            athleteBodyWeight = if(dto.athleteBodyWeight.isZeroOrNull()) null else dto.athleteBodyWeight,
            startDate = dto.startDate.toDate(),
            endDate = dto.endDate?.toDate(),
            comments = dto.comments,
            exerciseId = dto.exerciseId,
            exerciseUniqueName = dto.exerciseUniqueName,
            fastestPeakVelocity = if(dto.fastestPeakVelocity.isZeroOrNull()) null else dto.fastestPeakVelocity,
            fastestAverageVelocity = if(dto.fastestAverageVelocity.isZeroOrNull()) null else dto.fastestAverageVelocity,
            highestPeakForce = if(dto.highestPeakForce.isZeroOrNull()) null else dto.highestPeakForce,
            createdWithVBTCam = dto.createdWithVBTCam ?: false,
            mainVelocityMetric = dto.mainVelocityMetric ?: MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY,
        )
    }
}
