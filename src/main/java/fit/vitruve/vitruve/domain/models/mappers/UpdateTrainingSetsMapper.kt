package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.training.UpdateTrainingSetsDto
import fit.vitruve.vitruve.domain.models.training.UpdateTrainingSets

object UpdateTrainingSetsMapper {
    /**
     * Copies records as they are, with no zero-to-null filtering, so zero and null reach the DTO
     * unchanged. Only the sets are converted, through TrainingSetMapper.
     */
    fun entityToDto(entity: UpdateTrainingSets): UpdateTrainingSetsDto {
        return UpdateTrainingSetsDto(
            newFastestPeakVelocity = entity.fastestPeakVelocity,
            newFastestMeanPropulsiveVelocity = entity.fastestMeanPropulsiveVelocity,
            newHighestMeanPower = entity.highestMeanPower,
            newHighestLiftWeight = entity.highestLiftWeight,
            newHighestPeakPower = entity.highestPeakPower,
            newHighestPeakForce = entity.highestPeakForce,
            newHighestOneRepetitionMaximum = entity.highestOneRepetitionMaximum,
            updatedTrainingSets = TrainingSetMapper.entitiesToDto(entity.updatedTrainingSets)
        )
    }
}
