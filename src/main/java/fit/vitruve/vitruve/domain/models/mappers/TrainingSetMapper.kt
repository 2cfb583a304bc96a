/*
 * Converts lists of training sets between TrainingSetDto and TrainingSet in both directions and
 * keeps list order. The public list functions delegate to private per-set converters, which in
 * turn hand each repetition to TrainingRepetitionMapper.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.TrainingSetDto
import fit.vitruve.vitruve.domain.models.training.TrainingSet

import java.math.BigDecimal

object TrainingSetMapper {
    fun dtoListToEntities(trainingSets: List<TrainingSetDto>): List<TrainingSet> {
        return trainingSets.map { dtoToEntity(it) }
    }

    private fun dtoToEntity(trainingSetDto: TrainingSetDto): TrainingSet {
        // A missing lift weight becomes BigDecimal.ZERO and missing repetitions become an empty
        // list, so the entity never holds null for either.
        return TrainingSet(
            liftWeight = trainingSetDto.liftWeightInKilograms ?: BigDecimal.ZERO,
            timestamp = trainingSetDto.timestamp?.toDate(),
            fatigue = trainingSetDto.fatigue,
            comments = trainingSetDto.comments,
            repetitions = trainingSetDto.repetitions?.map {
                TrainingRepetitionMapper.dtoToDBEntity(it)
            } ?: emptyList(),
            repetitionsInReserveRIR = trainingSetDto.repetitionsInReserveRIR,
            ratingOfPerceivedExertionRPE = trainingSetDto.ratingOfPerceivedExertionRPE
        )
    }

    fun entitiesToDto(trainingSets: List<TrainingSet>): List<TrainingSetDto> {
        return trainingSets.map { entityToDto(it) }
    }

    private fun entityToDto(entity: TrainingSet): TrainingSetDto {
        // The weight is written back as is, so a set read without a weight returns with 0 rather
        // than null. The timestamp stays optional in both directions.
        return TrainingSetDto(
            liftWeightInKilograms = entity.liftWeight,
            timestamp = entity.timestamp?.let { FirestoreTimestamp(it) },
            repetitionsInReserveRIR = entity.repetitionsInReserveRIR,
            ratingOfPerceivedExertionRPE = entity.ratingOfPerceivedExertionRPE,
            fatigue = entity.fatigue,
            comments = entity.comments,
            repetitions = entity.repetitions.map {
                TrainingRepetitionMapper.dbEntityToDto(it)
            }
        )
    }
}
