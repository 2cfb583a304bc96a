/*
 * Converts single repetitions between their storage DTOs and domain models, and builds new ones
 * from encoder readings. RepetitionDto and Repetition convert in both directions, and
 * NewTrainingRepetition converts only toward its DTO. EncoderRepetition feeds
 * NewTrainingRepetition. NewUserTrainingMapper and TrainingSetMapper call these functions once per
 * repetition.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.RepetitionDto
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingRepetitionDto
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetition
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetitionPhase
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.domain.models.training.Repetition
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull

import java.math.BigDecimal
import java.util.Date

object TrainingRepetitionMapper {

    fun dtoToDBEntity(dto: RepetitionDto): Repetition {
        // Each velocity takes the first non-null of three fields, and the zero check runs only
        // after that choice: with MPV2 = 0 and MPV = 0.5, the chosen 0 becomes null and 0.5 is
        // never used. Mean propulsive velocity falls back to average velocity and average velocity
        // falls back to mean propulsive velocity, so a DTO with only one of them fills both. A
        // missing phase becomes CONCENTRIC and missing teeth data becomes an empty list.
        return Repetition(
            oneRepetitionMaximum1RMWeight = dto.oneRepetitionMaximum1RM.takeIf { !it.isZeroOrNull() },
            rangeOfMotionROMLength = dto.rangeOfMotionROM.takeIf { !it.isZeroOrNull() },
            meanPropulsiveVelocityMPV = (dto.meanPropulsiveVelocityMPV2
                ?: dto.meanPropulsiveVelocityMPV ?: dto.averageVelocity).takeIf { !it.isZeroOrNull() },
            peakVelocity = dto.peakVelocity.takeIf { !it.isZeroOrNull() },
            averageVelocity = (dto.averageVelocity2 ?: dto.averageVelocity ?: dto.meanPropulsiveVelocityMPV).takeIf { !it.isZeroOrNull() },
            peakAcceleration = dto.peakAcceleration.takeIf { !it.isZeroOrNull() },
            averageAcceleration = dto.averageAcceleration.takeIf { !it.isZeroOrNull() },
            phase = dto.phase ?: RepetitionPhase.CONCENTRIC,
            teethDistance = dto.teethDistance ?: emptyList(),
            timestamp = dto.timestamp?.toDate()
        )
    }

    fun dbEntityToDto(dbEntity: Repetition): RepetitionDto {
        // Writes velocities only to the primary fields and leaves meanPropulsiveVelocityMPV2 and
        // averageVelocity2 null, so a value first read from MPV2 comes back under
        // meanPropulsiveVelocityMPV. One-rep max and mean propulsive velocity are copied without
        // the zero check. An empty teeth list becomes null, reversing the empty-list default of
        // dtoToDBEntity.
        return RepetitionDto(
            oneRepetitionMaximum1RM = dbEntity.oneRepetitionMaximum1RMWeight,
            rangeOfMotionROM = dbEntity.rangeOfMotionROMLength.takeIf { !it.isZeroOrNull() },
            meanPropulsiveVelocityMPV = dbEntity.meanPropulsiveVelocityMPV,
            meanPropulsiveVelocityMPV2 = null,
            peakVelocity = dbEntity.peakVelocity.takeIf { !it.isZeroOrNull() },
            averageVelocity = dbEntity.averageVelocity.takeIf { !it.isZeroOrNull() },
            averageVelocity2 = null,
            peakAcceleration = dbEntity.peakAcceleration.takeIf { !it.isZeroOrNull() },
            averageAcceleration = dbEntity.averageAcceleration.takeIf { !it.isZeroOrNull() },
            phase = dbEntity.phase,
            teethDistance = dbEntity.teethDistance.takeIf { it.isNotEmpty() },
            timestamp = dbEntity.timestamp?.let { FirestoreTimestamp(it) }
        )
    }

    fun newTrainingRepetitionToDto(entity: NewTrainingRepetition): NewTrainingRepetitionDto {
        // Only the one-rep max is filtered. A null gives null == false and a zero gives true ==
        // false, so both end as null and only non-zero values survive.
        return NewTrainingRepetitionDto(
            oneRepetitionMaximum1RMWeight = entity.oneRepetitionMaximum1RMWeight.takeIf { it?.isZeroOrNull() == false },
            rangeOfMotionROMLength = entity.rangeOfMotionROMLength,
            meanPropulsiveVelocityMPV = entity.meanPropulsiveVelocityMPV,
            peakVelocity = entity.peakVelocity,
            averageVelocity = entity.averageVelocity,
            peakAcceleration = entity.peakAcceleration,
            averageAcceleration = entity.averageAcceleration,
            phase = entity.phase,
            teethDistance = entity.teethDistance.takeIf { it.isNotEmpty() },
            timestamp = FirestoreTimestamp(entity.timestamp),
        )
    }

    fun encoderRepetitionToEntity(encoderRepetition: EncoderRepetition,
                                  teethDistanceInCentimeters: List<Int>,
                                  oneRepMax: BigDecimal?): NewTrainingRepetition {
        // One-rep max uses the same filter as newTrainingRepetitionToDto. Any phase other than
        // EncoderRepetitionPhase.CONCENTRIC is recorded as ECCENTRIC. The timestamp is taken when
        // this mapping runs.
        return NewTrainingRepetition(
            oneRepetitionMaximum1RMWeight = oneRepMax.takeIf { it?.isZeroOrNull() == false },
            rangeOfMotionROMLength = encoderRepetition.length,
            meanPropulsiveVelocityMPV = encoderRepetition.meanPropulsiveVelocityMPV,
            peakVelocity = encoderRepetition.peakVelocity,
            averageVelocity = encoderRepetition.averageVelocity,
            peakAcceleration = encoderRepetition.maxAcceleration,
            averageAcceleration = encoderRepetition.averageAcceleration,
            phase = if (encoderRepetition.phase == EncoderRepetitionPhase.CONCENTRIC) RepetitionPhase.CONCENTRIC else RepetitionPhase.ECCENTRIC,
            teethDistance = teethDistanceInCentimeters,
            timestamp = Date(),
        )
    }
}
