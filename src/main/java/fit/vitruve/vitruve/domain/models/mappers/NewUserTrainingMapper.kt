/*
 * Builds NewTrainingDto records for a new training, from either a single camera-measured
 * repetition or an encoder-based NewTraining entity. The camera path assembles one set holding one
 * repetition directly from the NewVBTCamRepetition. The entity path walks the entity's sets and
 * hands each repetition to TrainingRepetitionMapper. Fields that neither source provides, such as
 * organizationId, comments and powerRecord2, are left null on both paths.
 */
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
    /**
     * Alias for the TrainingRepetitionMapper object; only entityToDto uses it, for the
     * per-repetition conversion.
     */
    private val repetitionMapper = TrainingRepetitionMapper
    /**
     * Wraps one camera repetition in a whole training of one set with one repetition, so the
     * per-training records equal that repetition: fastestAverageVelocity is its averageVelocity,
     * highestLiftWeight its liftWeight and highestOneRepetitionMaximum its oneRepMax. Mean
     * propulsive velocity and peak velocity are written as BigDecimal.ZERO rather than null, the
     * phase is always CONCENTRIC and the main metric is AVERAGE_VELOCITY.
     */
    fun vbtCamRepetitionToNewTrainingDto(vbtCamRepetition: NewVBTCamRepetition): NewTrainingDto {
        // Captured once, so the start, end, set and repetition timestamps all hold the same
        // instant and the training has zero duration.
        val startDate = Date()
        // Used only for startDate; every other timestamp below is a separate FirestoreTimestamp
        // built from the same Date.
        val firestoreDate = FirestoreTimestamp(startDate)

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
            fastestPeakVelocity = null,
            powerRecord2 = null,
            highestMeanPower = null,
            highestPeakPower = null,
            highestPeakForce = null,
            comments = null,
            organizationId = null,
            sets = listOf(
                NewTrainingSetDto(
                    liftWeightInKilograms = vbtCamRepetition.liftWeight,
                    timestamp = FirestoreTimestamp(startDate),
                    repetitionsInReserveRIR = null,
                    ratingOfPerceivedExertionRPE = null,
                    fatigue = null,
                    comments = null,
                    repetitions = listOf(
                        NewTrainingRepetitionDto(
                            oneRepetitionMaximum1RMWeight = vbtCamRepetition.oneRepMax,
                            rangeOfMotionROMLength = vbtCamRepetition.rangeOfMotion,
                            meanPropulsiveVelocityMPV = BigDecimal.ZERO,
                            averageVelocity = vbtCamRepetition.averageVelocity,
                            peakVelocity = BigDecimal.ZERO,
                            peakAcceleration = null,
                            averageAcceleration = null,
                            phase = RepetitionPhase.CONCENTRIC,
                            teethDistance = null,
                            timestamp = FirestoreTimestamp(startDate)
                        )
                    )
                )
            )
        )
    }

    /**
     * Sets and repetitions keep their list order, and the source flag is fixed at false (an
     * encoder training, not a camera one) rather than copied from the entity.
     */
    fun entityToDto(entity: NewTraining): NewTrainingDto {
        // RIR, RPE and comments on each set are dropped to null, while fatigue is carried over.
        // Each repetition goes through newTrainingRepetitionToDto, which nulls a zero one-rep max
        // and an empty teeth list.
        return NewTrainingDto(
            startDate = FirestoreTimestamp(entity.startDate),
            endDate = FirestoreTimestamp(entity.endDate),
            exerciseId = entity.exerciseId,
            exerciseUniqueName = entity.exerciseUniqueName,
            mainVelocityMetric = entity.mainVelocityMetric,
            fastestPeakVelocity = entity.fastestPeakVelocity,
            fastestAverageVelocity = entity.fastestAverageVelocity,
            createdWithVBTCam = false,
            highestMeanPower = entity.highestMeanPower,
            highestLiftWeight = entity.highestLiftWeight,
            highestPeakPower = entity.highestPeakPower,
            highestPeakForce = entity.highestPeakForce,
            highestOneRepetitionMaximum = entity.highestOneRepetitionMaximum,
            athleteBodyWeight = entity.athleteBodyWeight,
            powerRecord2 = null,
            comments = null,
            organizationId = null,
            sets = entity.sets.map {
                NewTrainingSetDto(
                    liftWeightInKilograms = it.liftWeight,
                    timestamp = FirestoreTimestamp(it.timestamp),
                    repetitionsInReserveRIR = null,
                    ratingOfPerceivedExertionRPE = null,
                    fatigue = it.fatigue,
                    comments = null,
                    repetitions = it.repetitions.map {
                        repetitionMapper.newTrainingRepetitionToDto(it)
                    }
                )
            }
        )
    }
}
