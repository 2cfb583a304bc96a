package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.FirestoreTimestamp
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingRepetitionDto
import fit.vitruve.vitruve.data.models.training.newTraining.NewTrainingSetDto
import fit.vitruve.vitruve.domain.models.training.NewTraining
import fit.vitruve.vitruve.domain.models.training.NewVBTCamRepetition

import java.math.BigDecimal
import java.util.Date

object NewUserTrainingMapper {
    private val repetitionMapper = TrainingRepetitionMapper
    /**
     * Wraps a single camera repetition as a training with exactly one set holding exactly one
     * concentric repetition.
     */
    fun vbtCamRepetitionToNewTrainingDto(vbtCamRepetition: NewVBTCamRepetition): NewTrainingDto {
        // One instant is reused for the start, end, set and repetition timestamps, so the stored
        // training has zero duration and all four times are equal.
        val startDate = Date()
        val firestoreDate = FirestoreTimestamp(startDate)

        // Average velocity is the only velocity the camera repetition supplies, so it is the main
        // metric; mean propulsive and peak velocity are written as zero rather than left empty.
        return NewTrainingDto(
            startDate = firestoreDate,
            endDate = FirestoreTimestamp(startDate),
            exerciseId = vbtCamRepetition.exerciseId,
            exerciseUniqueName = vbtCamRepetition.exerciseUniqueName,
            mainVelocityMetric = MainVelocityMetric.AVERAGE_VELOCITY,
            fastestAverageVelocity = vbtCamRepetition.averageVelocity,
            createdWithVBTCam = true,
            highestLiftWeight = vbtCamRepetition.liftWeight,
            highestOneRepetitionMaximum = vbtCamRepetition.oneRepMax,
            athleteBodyWeight = vbtCamRepetition.athleteBodyWeight,
            virtualVBTTraining = true,
            sets = listOf(
                NewTrainingSetDto(
                    liftWeight = vbtCamRepetition.liftWeight,
                    timestamp = FirestoreTimestamp(startDate),
                    repetitions = listOf(
                        NewTrainingRepetitionDto(
                            oneRepetitionMaximum1RMWeight = vbtCamRepetition.oneRepMax,
                            rangeOfMotionROMLength = vbtCamRepetition.rangeOfMotion,
                            meanPropulsiveVelocityMPV = BigDecimal.ZERO,
                            averageVelocity = vbtCamRepetition.averageVelocity,
                            peakVelocity = BigDecimal.ZERO,
                            phase = RepetitionPhase.CONCENTRIC,
                            timestamp = FirestoreTimestamp(startDate)
                        )
                    )
                )
            )
        )
    }

    /**
     * Sets and repetitions keep their list order, and both source flags are fixed values rather
     * than copied from the entity.
     */
    fun entityToDto(entity: NewTraining): NewTrainingDto {
        return NewTrainingDto(
            startDate = FirestoreTimestamp(entity.startDate),
            endDate = FirestoreTimestamp(entity.endDate),
            exerciseId = entity.exerciseId,
            exerciseUniqueName = entity.exerciseUniqueName,
            mainVelocityMetric = entity.mainVelocityMetric,
            fastestPeakVelocity = entity.fastestPeakVelocity,
            fastestAverageVelocity = entity.fastestAverageVelocity,
            createdWithVBTCam = true,
            highestMeanPower = entity.highestMeanPower,
            highestLiftWeight = entity.highestLiftWeight,
            highestPeakPower = entity.highestPeakPower,
            highestPeakForce = entity.highestPeakForce,
            highestOneRepetitionMaximum = entity.highestOneRepetitionMaximum,
            athleteBodyWeight = entity.athleteBodyWeight,
            virtualVBTTraining = false,
            sets = entity.sets.map {
                NewTrainingSetDto(
                    liftWeight = it.liftWeight,
                    timestamp = FirestoreTimestamp(it.timestamp),
                    fatigue = it.fatigue,
                    repetitions = it.repetitions.map {
                        // This mapper drops a zero or missing 1RM and turns an empty
                        // teeth-distance list into null.
                        repetitionMapper.newTrainingRepetitionToDto(it)
                    }
                )
            }
        )
    }
}
