/*
 * Copies the best-value figures of an UpdateTrainingSets one to one into the update DTO, with no
 * zero or null filtering, and converts the changed sets through TrainingSetMapper.entitiesToDto.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.domain.models.training.UpdateTrainingSets

object UpdateTrainingSetsMapper {
    fun entityToDto(entity: UpdateTrainingSets): UpdateTrainingSetsDto {
        return UpdateTrainingSetsDto(
            fastestPeakVelocity = entity.fastestPeakVelocity,
            fastestMeanPropulsiveVelocity = entity.fastestMeanPropulsiveVelocity,
            highestMeanPower = entity.highestMeanPower,
            highestLiftWeight = entity.highestLiftWeight,
            highestPeakPower = entity.highestPeakPower,
            highestPeakForce = entity.highestPeakForce,
            highestOneRepetitionMaximum = entity.highestOneRepetitionMaximum,
            updatedTrainingSets = TrainingSetMapper.entitiesToDto(entity.updatedTrainingSets)
        )
    }
}
