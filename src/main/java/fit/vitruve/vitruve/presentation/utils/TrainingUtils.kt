/*
 * Derives the figures shown for a training from repetition data: the chosen main velocity,
 * fatigue, power, force, one rep max, intensity and per-day grouping. The mainVelocity overloads
 * are the single place that maps a MainVelocityMetric onto each repetition type, and most other
 * functions call them rather than reading velocity fields directly. The one rep max and intensity
 * functions evaluate an ExerciseFormula as a quadratic in velocity. That formula and its
 * FormulaTest come from quadraticFormulaAndFormulaTest, which fits them from four test lifts. The
 * object holds no state, so the functions can be called in any order.
 */
package fit.vitruve.vitruve.presentation.utils

import fit.vitruve.vitruve.data.models.exercise.FormulaTest
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.domain.models.bluetooth.EncoderRepetition
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.domain.models.training.NewTrainingSet
import fit.vitruve.vitruve.domain.models.training.Repetition
import fit.vitruve.vitruve.domain.models.training.Training
import fit.vitruve.vitruve.domain.models.training.TrainingSet
import fit.vitruve.vitruve.presentation.models.CommonEquationTests
import fit.vitruve.vitruve.presentation.models.LinearRegressionPoint
import fit.vitruve.vitruve.presentation.models.NullableTrainingDetails
import fit.vitruve.vitruve.presentation.models.QuadraticFormula
import fit.vitruve.vitruve.presentation.models.TrainingDetailRepetitionItem
import fit.vitruve.vitruve.presentation.models.TrainingDetails
import fit.vitruve.vitruve.presentation.models.TrainingSummaryRepetitionItem
import fit.vitruve.vitruve.presentation.models.TrainingWithDayInfo
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull
import fit.vitruve.vitruve.presentation.views.editEquations.EditEquationRepetitionAdapter

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date

import kotlin.math.roundToInt

/*
* Those functions are used to calculate different values for the displayed
* training values (kg, max velocity, mean propulsive velocity, average velocity).
* */
/**
 *
 * can use [MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY] or [MainVelocityMetric.AVERAGE_VELOCITY]
 */
object TrainingUtils {

    /**
     * Picks the velocity field of a live repetition that matches the metric; the result keeps the
     * field's own type and nullability.
     */
    fun mainVelocity(
        repetition: NewTrainingRepetition,
        mainVelocityMetric: MainVelocityMetric
    ) = when (mainVelocityMetric) {
        MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> repetition.meanPropulsiveVelocityMPV
        MainVelocityMetric.AVERAGE_VELOCITY -> repetition.averageVelocity
    }

    /**
     * Same mapping for a saved Repetition; callers in this object apply ?: BigDecimal.ZERO to its
     * result, treating a missing value as zero.
     */
    fun mainVelocity(
        repetition: Repetition,
        mainVelocityMetric: MainVelocityMetric
    ) = when (mainVelocityMetric) {
        MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> repetition.meanPropulsiveVelocityMPV
        MainVelocityMetric.AVERAGE_VELOCITY -> repetition.averageVelocity
    }

    /**
     * Same mapping for a repetition as reported by the encoder.
     */
    fun mainVelocity(
        repetition: EncoderRepetition,
        mainVelocityMetric: MainVelocityMetric
    ) = when (mainVelocityMetric) {
        MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> repetition.meanPropulsiveVelocityMPV
        MainVelocityMetric.AVERAGE_VELOCITY -> repetition.averageVelocity
    }

    /**
     * Unlike the other overloads, a missing mean propulsive velocity makes this fall back to
     * average velocity whatever metric was asked for, so the result is never taken from a null
     * MPV.
     */
    fun mainVelocity(
        repetition: EditEquationRepetitionAdapter.EditRepetitionItem,
        mainVelocityMetric: MainVelocityMetric
    ): BigDecimal {
        if (repetition.meanPropulsiveVelocityMPV == null)
            return repetition.averageVelocity
        return when (mainVelocityMetric) {
            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> repetition.meanPropulsiveVelocityMPV
            MainVelocityMetric.AVERAGE_VELOCITY -> repetition.averageVelocity
        }
    }

    /**
     * Fatigue is the percent drop from the fastest repetition to the last one, rounded to an
     * integer; it is 0 for an empty list or when the last repetition is as fast as the fastest.
     * Example: fastest 0.80, last 0.60 gives 1 - 0.75 = 0.25, times 100 is 25.
     */
    fun fatiguePercentage(
        repetitions: List<NewTrainingRepetition>,
        mainVelocityMetric: MainVelocityMetric,
    ): Int {
        if (repetitions.isEmpty()) return 0
        var fatiguePercent = 0
        // The reference is the fastest repetition anywhere in the list, not the first one; maxBy
        // returns the earliest of equal maxima.
        val repetition = repetitions.maxBy { mainVelocity(it, mainVelocityMetric) }
        if (mainVelocity(repetition, mainVelocityMetric) > mainVelocity(
                repetitions.last(),
                mainVelocityMetric
            )
        ) {
            val firstRepetitionVelocity = mainVelocity(repetition, mainVelocityMetric)
            val lastRepetitionVelocity = mainVelocity(repetitions.last(), mainVelocityMetric)
            // Kotlin's BigDecimal division keeps the scale of the left operand and rounds
            // HALF_EVEN, so the ratio has only as many decimals as the last repetition's velocity.
            val velocityDrop = BigDecimal.ONE - (lastRepetitionVelocity / firstRepetitionVelocity)
            val velocityPercentDrop = velocityDrop * BigDecimal("100.00")
            fatiguePercent = velocityPercentDrop.toDouble().roundToInt()
        }
        return fatiguePercent
    }

    /**
     * Like fatiguePercentage, but the drop is measured to the repetition at
     * selectedRepetitionIndex, which must be a valid index of a non-empty list or the lookup
     * throws.
     */
    fun fatiguePercentageWithSelectedRepetition(
        repetitions: List<NewTrainingRepetition>,
        mainVelocityMetric: MainVelocityMetric,
        selectedRepetitionIndex: Int
    ): Int {
        if (repetitions.isEmpty()) return 0
        var fatiguePercent = 0
        val selectedRepetition = repetitions[selectedRepetitionIndex]
        val repetition = repetitions.maxBy { mainVelocity(it, mainVelocityMetric) }
        // A selected repetition earlier than the fastest one yields 0, since fatigue only counts
        // after the peak; equal timestamps are not "before" and still count.
        val selectedTimeIsBeforeMaxTime =
            selectedRepetition.timestamp.before(repetition.timestamp)
        if ((mainVelocity(repetition, mainVelocityMetric) > mainVelocity(
                selectedRepetition,
                mainVelocityMetric
            )) && !selectedTimeIsBeforeMaxTime
        ) {
            val firstRepetitionVelocity = mainVelocity(repetition, mainVelocityMetric)
            val lastRepetitionVelocity = mainVelocity(selectedRepetition, mainVelocityMetric)
            val velocityDrop = BigDecimal.ONE - (lastRepetitionVelocity / firstRepetitionVelocity)
            val velocityPercentDrop = velocityDrop * BigDecimal("100.00")
            fatiguePercent = velocityPercentDrop.toDouble().roundToInt()
        }
        return fatiguePercent
    }

    /**
     * Power in watts from the lifted mass: P = m * g * v. A negative weight throws, a zero weight
     * returns zero. The value of EARTH_ACCELERATION is set in TrainingConstants.
     */
    fun power(speed: BigDecimal, weight: BigDecimal): BigDecimal {
        val weightInNewtons = if (weight < BigDecimal.ZERO) {
            throw IllegalArgumentException("Weight must be positive")
        } else {
            weight * TrainingConstants.EARTH_ACCELERATION // F = m * g
        }
        return weightInNewtons * speed // P = F * v
    }

    /**
     * Force needed to give the load its peak acceleration against gravity; same negative-weight
     * check as power.
     */
    fun peakForce(
        peakAcceleration: BigDecimal,
        weight: BigDecimal
    ): BigDecimal {
        if (weight < BigDecimal.ZERO) throw IllegalArgumentException("Weight must be positive") else {
            val peakAccelerationSum =
                peakAcceleration + TrainingConstants.EARTH_ACCELERATION
            return weight * peakAccelerationSum // F = m * (a + g)
        }
    }

    /**
     * Combines peakForce's m * (a + g) with peak velocity; this object's aggregations compute the
     * same product inline from peakForce instead of calling this.
     */
    fun peakPower(
        peakAcceleration: BigDecimal,
        weight: BigDecimal,
        peakVelocity: BigDecimal
    ): BigDecimal {
        val weightInNewtons = if (weight < BigDecimal.ZERO) {
            throw IllegalArgumentException("Weight must be positive")
        } else {
            val peakAccelerationSum =
                peakAcceleration + TrainingConstants.EARTH_ACCELERATION
            weight * peakAccelerationSum // F = m * (a + g)
        }
        return weightInNewtons * peakVelocity // P = F * v
    }

    /**
     * Returns the concentric repetition with the largest one rep max estimate, skipping
     * repetitions without one; null when none qualifies. The !! is safe because the filter already
     * removed null estimates.
     */
    fun highestOneRepMaxConcentricRepetition(
        repetitions: List<TrainingSummaryRepetitionItem>
    ): NewTrainingRepetition? =
        repetitions.filter { it.repetition.phase == RepetitionPhase.CONCENTRIC && it.repetition.oneRepetitionMaximum1RMWeight != null }
            .maxByOrNull { it.repetition.oneRepetitionMaximum1RMWeight!! }?.repetition

    // can use [MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY] or [MainVelocityMetric.AVERAGE_VELOCITY]
    fun highestVelocityFromConcentricReps(
        repetitions: List<TrainingSummaryRepetitionItem>,
        mainVelocityMetric: MainVelocityMetric
    ) = repetitions.filter { it.repetition.phase == RepetitionPhase.CONCENTRIC }
        .maxByOrNull { mainVelocity(it.repetition, mainVelocityMetric) }?.repetition?.let {
            return@let mainVelocity(it, mainVelocityMetric)
        }

    /**
     * Averages the main velocity of saved repetitions after rounding each to two decimals. A
     * repetition whose velocity is missing adds zero but still counts in the divisor; an empty
     * list throws.
     */
    fun meanVelocityOfSavedRepetitions(
        repetitionsList: List<Repetition>,
        // can use [MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY] or [MainVelocityMetric.AVERAGE_VELOCITY]
        mainVelocityMetric: MainVelocityMetric
    ): BigDecimal {
        if (repetitionsList.isEmpty()) {
            throw IllegalArgumentException("Input list is empty")
        }
        val sumOfPeakVelocities =
            repetitionsList.fold(0.toBigDecimal()) { acc, repetition ->
                acc + (mainVelocity(
                    repetition, mainVelocityMetric
                ) ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
            }
        // Division keeps the sum's scale of two decimals, rounding HALF_EVEN.
        return sumOfPeakVelocities / repetitionsList.size.toBigDecimal()
    }

    /**
     * Saved-repetition counterpart of highestOneRepMaxConcentricRepetition; repetitions without an
     * estimate are ignored and null is returned when none remain.
     */
    fun highestOneRepMaxSavedConcentricRepetition(
        repetitions: List<TrainingDetailRepetitionItem>
    ): Repetition? =
        repetitions.filter { it.repetition.phase == RepetitionPhase.CONCENTRIC && it.repetition.oneRepetitionMaximum1RMWeight != null }
            .maxByOrNull { it.repetition.oneRepetitionMaximum1RMWeight!! }?.repetition


    /**
     * Largest main velocity in the list, or null for an empty list.
     */
    fun fastestVelocity(
        repetitions: List<NewTrainingRepetition>,
        // can use [MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY] or [MainVelocityMetric.AVERAGE_VELOCITY]
        mainVelocityMetric: MainVelocityMetric
    ) = repetitions.maxByOrNull { mainVelocity(it, mainVelocityMetric) }?.let {
        return@let mainVelocity(it, mainVelocityMetric)
    }

    /**
     * Smallest main velocity in the list, or null for an empty list.
     */
    fun slowestVelocity(
        repetitions: List<NewTrainingRepetition>,
        // can use [MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY] or [MainVelocityMetric.AVERAGE_VELOCITY]
        mainVelocityMetric: MainVelocityMetric
    ) = repetitions.minByOrNull { mainVelocity(it, mainVelocityMetric) }?.let {
        return@let mainVelocity(it, mainVelocityMetric)
    }

    // can use [MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY] or [MainVelocityMetric.AVERAGE_VELOCITY]
    fun meanVelocity(
        repetitions: List<NewTrainingRepetition>,
        mainVelocityMetric: MainVelocityMetric
    ): BigDecimal {
        if (repetitions.isEmpty()) {
            throw IllegalArgumentException("Input list is empty")
        }
        val sumOfPeakVelocities = repetitions.fold(0.toBigDecimal()) { acc, repetition ->
            acc + mainVelocity(repetition, mainVelocityMetric).setScale(2, RoundingMode.HALF_UP)
        }
        return sumOfPeakVelocities / repetitions.size.toBigDecimal()
    }


    /**
     * Intensity of the training as a percent of one rep max: the formula evaluated at the main
     * velocity of the concentric repetition with the highest one rep max estimate, or null when no
     * repetition has an estimate.
     */
    fun trainingIntensityPercent(
        formula: ExerciseFormula,
        allRepetitions: List<TrainingSummaryRepetitionItem>,
        mainVelocityMetric: MainVelocityMetric
    ): BigDecimal? {
        val highestOneRepMaxRepetition = highestOneRepMaxConcentricRepetition(
            allRepetitions
        )
        return highestOneRepMaxRepetition?.let {
            return@let calculateIntensity(
                formula, mainVelocity(it, mainVelocityMetric)
            )
        }
    }

    /**
     * Evaluates a * v² + b * v + c. Example: a = 10, b = -100, c = 110 at v = 0.5 gives 2.5 - 50 +
     * 110 = 62.5.
     */
    fun calculateIntensity(formula: ExerciseFormula, value: BigDecimal): BigDecimal =
        (formula.a * value * value) + (formula.b * value) + formula.c

    /**
     * Returns null when the repetition is faster than the velocity limit, so repetitions too light
     * to estimate from produce no one rep max. A velocity equal to the limit is still estimated.
     */
    fun calculateOneRepMaxConsideringVelocityLimits(
        velocity: BigDecimal,
        liftWeightInKilograms: BigDecimal,
        exerciseFormula: ExerciseFormula,
        velocityThresholdOneRepMax: BigDecimal?
    ): BigDecimal? {
        val maxVelocity =
            TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND
        // The limit comes from the explicit threshold first, then the formula test's very light
        // velocity, then the global maximum repetition speed.
        val formulaOneRepMaxVelocity =
            velocityThresholdOneRepMax
                ?: exerciseFormula.formulaTest?.veryLightVelocity ?: maxVelocity

        return if (velocity > formulaOneRepMaxVelocity) {
            null
        } else {
            calculateOneRepMax(velocity, liftWeightInKilograms, exerciseFormula)
        }
    }

    /**
     * One rep max is the lifted weight scaled by 100 over the intensity percent the formula
     * predicts at this velocity. Example: 80 kg at a predicted intensity of 80 gives 100. An
     * intensity of zero makes divide throw ArithmeticException.
     */
    fun calculateOneRepMax(
        velocity: BigDecimal,
        liftWeightInKilograms: BigDecimal,
        formula: ExerciseFormula
    ): BigDecimal {
        val calculatedIntensity = calculateIntensity(formula, velocity)
        val scale = 4
        val scaledHundred =
            "100".toBigDecimal().setScale(scale, RoundingMode.HALF_UP)
        val scaledLiftWeight =
            liftWeightInKilograms.setScale(scale, RoundingMode.HALF_UP)
        val numerator =
            scaledHundred.multiply(
                scaledLiftWeight,
            )
        // Both factors have scale 4, so the numerator has scale 8, and divide with a rounding mode
        // keeps that scale in the result.
        return numerator.divide(calculatedIntensity, RoundingMode.HALF_EVEN)
    }

    /**
     * Details restricted to concentric repetitions of a live training.
     */
    fun trainingDetailsForConcentricRepetitions(
        sets: List<NewTrainingSet>,
        mainVelocityMetric: MainVelocityMetric
    ) = trainingDetailsForRepetitions(sets, true, mainVelocityMetric)

    /**
     * Details restricted to concentric repetitions of a saved training.
     */
    fun trainingDetailsForSavedConcentricRepetitions(
        sets: List<TrainingSet>,
        mainVelocityMetric: MainVelocityMetric
    ) = trainingDetailsForSavedRepetitions(sets, true, mainVelocityMetric)

    /**
     * Walks every set and repetition once, keeping running maxima of peak velocity, MPV, average
     * velocity, one rep max, peak force and peak power. Maxima start at zero, so negative values
     * never win. The lift weight maximum covers every set, even sets whose repetitions are all
     * filtered out. An empty set list throws.
     */
    fun trainingDetailsForRepetitions(
        sets: List<NewTrainingSet>,
        onlyFilterConcentricRepetitions: Boolean,
        mainVelocityMetric: MainVelocityMetric
    ): TrainingDetails {
        if (sets.isEmpty()) {
            throw IllegalArgumentException("Input list is empty")
        }
        var repetitionMaxPeakVelocity = BigDecimal.ZERO
        var repetitionMaxMPV = BigDecimal.ZERO
        var repetitionMaxAverageVelocity = BigDecimal.ZERO
        var highestPeakPower = BigDecimal.ZERO
        var highestPeakForce = BigDecimal.ZERO

        var highestLiftWeight = BigDecimal.ZERO
        // mean power is computed from each set's highest main velocity
        var setMaxPower = BigDecimal.ZERO

        var repetitionOneRepMax: BigDecimal? = null

        sets.forEach { set ->
            if (set.liftWeight > highestLiftWeight) {
                highestLiftWeight = set.liftWeight
            }
            // Reset per set: it ends as that set's highest main velocity, or zero when the set has
            // no included repetition, which then gives zero power for the set.
            var setMeanVelocity = BigDecimal.ZERO
            for (repetition in set.repetitions) {
                // The flag removes only ECCENTRIC repetitions; repetitions in any other phase are
                // kept.
                if (onlyFilterConcentricRepetitions && repetition.phase == RepetitionPhase.ECCENTRIC)
                    continue
                repetitionMaxPeakVelocity =
                    if (repetition.peakVelocity > repetitionMaxPeakVelocity) {
                        repetition.peakVelocity
                    } else {
                        repetitionMaxPeakVelocity
                    }
                repetitionMaxMPV =
                    if (repetition.meanPropulsiveVelocityMPV > repetitionMaxMPV) {
                        repetition.meanPropulsiveVelocityMPV
                    } else {
                        repetitionMaxMPV
                    }
                setMeanVelocity = if (mainVelocity(repetition, mainVelocityMetric) > setMeanVelocity)
                    mainVelocity(repetition, mainVelocityMetric) else setMeanVelocity
                // Keeps the largest non-null estimate; it stays null if no included repetition has
                // one.
                repetitionOneRepMax =
                    if (repetition.oneRepetitionMaximum1RMWeight != null && repetition.oneRepetitionMaximum1RMWeight!! > (repetitionOneRepMax
                            ?: BigDecimal.ZERO)
                    ) repetition.oneRepetitionMaximum1RMWeight else repetitionOneRepMax

                repetitionMaxAverageVelocity =
                    if (repetition.averageVelocity > repetitionMaxAverageVelocity) {
                        repetition.averageVelocity
                    } else {
                        repetitionMaxAverageVelocity
                    }
                // peakForce throws for a negative lift weight, which aborts the whole computation.
                val accelerationPeakForce =
                    peakForce(repetition.peakAcceleration, set.liftWeight)
                if (accelerationPeakForce > highestPeakForce) {
                    highestPeakForce = accelerationPeakForce
                }
                // Peak power of a repetition is its peak force times its peak velocity.
                val velocityPeakPower = accelerationPeakForce.times(repetition.peakVelocity)
                if (velocityPeakPower > highestPeakPower) {
                    highestPeakPower = velocityPeakPower
                }
            }
            // Power of a set comes from its fastest main velocity at that set's weight; the result
            // keeps the highest across sets.
            val power = power(setMeanVelocity, set.liftWeight)
            setMaxPower = if (power > setMaxPower)
                power else setMaxPower
        }
        return TrainingDetails(
            repetitionMaxPeakVelocity,
            repetitionMaxMPV,
            repetitionMaxAverageVelocity,
            repetitionOneRepMax,
            highestPeakPower,
            highestPeakForce,
            highestLiftWeight,
            setMaxPower,
        )
    }

    /**
     * Saved-data version of trainingDetailsForRepetitions: any repetition field that is null is
     * skipped rather than compared. Each maximum that ends at zero is returned as null, except the
     * highest lift weight. An empty set list throws.
     */
    fun trainingDetailsForSavedRepetitions(
        sets: List<TrainingSet>,
        onlyFilterConcentricRepetitions: Boolean,
        mainVelocityMetric: MainVelocityMetric
    ): NullableTrainingDetails {
        if (sets.isEmpty()) {
            throw IllegalArgumentException("Input list is empty")
        }
        var repetitionMaxPeakVelocity = BigDecimal.ZERO
        var repetitionMaxMPV = BigDecimal.ZERO
        var repetitionMaxAverageVelocity = BigDecimal.ZERO
        var highestPeakPower = BigDecimal.ZERO
        var highestPeakForce = BigDecimal.ZERO

        var highestLiftWeight = BigDecimal.ZERO
        // mean power is computed from each set's highest main velocity
        var setMaxPower = BigDecimal.ZERO

        var repetitionOneRepMax: BigDecimal? = null

        sets.forEach { set ->
            if (set.liftWeight > highestLiftWeight) {
                highestLiftWeight = set.liftWeight
            }
            var setMeanVelocity = BigDecimal.ZERO
            for (repetition in set.repetitions) {
                if (onlyFilterConcentricRepetitions && repetition.phase == RepetitionPhase.ECCENTRIC)
                    continue
                if (repetition.peakVelocity != null && repetition.peakVelocity!! > repetitionMaxPeakVelocity) repetitionMaxPeakVelocity =
                    repetition.peakVelocity!!

                if (repetition.meanPropulsiveVelocityMPV != null && repetition.meanPropulsiveVelocityMPV!! > repetitionMaxMPV) {
                    repetitionMaxMPV = repetition.meanPropulsiveVelocityMPV!!
                }

                if (repetition.averageVelocity != null && repetition.averageVelocity!! > repetitionMaxAverageVelocity) {
                    repetitionMaxAverageVelocity = repetition.averageVelocity!!
                }

                // A missing main velocity counts as zero, so it never raises the set's fastest
                // velocity.
                setMeanVelocity = if ((mainVelocity(
                        repetition, mainVelocityMetric
                    ) ?: BigDecimal.ZERO) > setMeanVelocity
                ) (mainVelocity(
                    repetition, mainVelocityMetric
                ) ?: BigDecimal.ZERO) else setMeanVelocity

                repetitionOneRepMax =
                    if (repetition.oneRepetitionMaximum1RMWeight != null && repetition.oneRepetitionMaximum1RMWeight!! > (repetitionOneRepMax
                            ?: BigDecimal.ZERO)
                    ) {
                        repetition.oneRepetitionMaximum1RMWeight
                    } else {
                        repetitionOneRepMax
                    }

                // Peak force needs the acceleration, and peak power needs both the acceleration
                // and the peak velocity; otherwise the repetition adds nothing to them.
                if (repetition.peakAcceleration != null) {
                    val accelerationPeakForce =
                        peakForce(repetition.peakAcceleration!!, set.liftWeight)
                    if (accelerationPeakForce > highestPeakForce) {
                        highestPeakForce = accelerationPeakForce
                    }
                    if (repetition.peakVelocity != null) {
                        val velocityPeakPower =
                            accelerationPeakForce.times(repetition.peakVelocity!!)
                        if (velocityPeakPower > highestPeakPower) {
                            highestPeakPower = velocityPeakPower
                        }
                    }
                }


            }
            val power = power(setMeanVelocity, set.liftWeight)
            setMaxPower = if (power > setMaxPower)
                power else setMaxPower
        }
        // A maximum equal to zero means no repetition supplied a positive value. Reporting null
        // for it keeps "no data" apart from a measured value.
        return NullableTrainingDetails(
            if (repetitionMaxPeakVelocity.isZeroOrNull()) null else repetitionMaxPeakVelocity,
            if (repetitionMaxMPV.isZeroOrNull()) null else repetitionMaxMPV,
            if (repetitionMaxAverageVelocity.isZeroOrNull()) null else repetitionMaxAverageVelocity,
            if (repetitionOneRepMax.isZeroOrNull()) null else repetitionOneRepMax,
            if (highestPeakPower.isZeroOrNull()) null else highestPeakPower,
            if (highestPeakForce.isZeroOrNull()) null else highestPeakForce,
            if (setMaxPower.isZeroOrNull()) null else setMaxPower,
            highestLiftWeight
        )
    }

    /**
     * Groups trainings by the calendar day of their start date and flattens them back into one
     * list; the first training of each day carries a header. The map is insertion ordered, so days
     * appear in order of their first training and trainings keep input order within a day.
     */
    fun trainingsWithDayInfo(trainings: List<Training>): List<TrainingWithDayInfo> {
        if (trainings.isEmpty()) return emptyList()

        val groupedByDate = trainings.fold(mutableMapOf<Date, MutableList<Training>>()) { groups, training ->
            val date = Calendar.getInstance().apply {
                timeInMillis = training.startDate.time
                // Reset time components to get just the date
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
            
            // Trainings on the same day produce equal midnight Dates, so they land in the same
            // group.
            groups.getOrPut(date) { mutableListOf() }.add(training)
            groups
        }

        return groupedByDate.flatMap { (date, trainingsForDay) ->
            trainingsForDay.mapIndexed { index, training ->
                // only the first training of a day carries the day header
                val headerInfo = if (index == 0) {
                    // The header holds the day, the day's highest one rep max and the ids of all
                    // that day's trainings. A missing value only counts as zero for the
                    // comparison. The returned value is the training's own field, so it is null
                    // when no training that day has one.
                    TrainingWithDayInfo.HeaderInfo(
                        date,
                        trainingsForDay.maxByOrNull { 
                            it.highestOneRepetitionMaximum ?: BigDecimal.ZERO 
                        }?.highestOneRepetitionMaximum,
                        trainingsForDay.map { it.id }
                    )
                } else null

                TrainingWithDayInfo(
                    headerInfo,
                    training
                )
            }
        }
    }

    /**
     * Builds a velocity formula and its test record from four test lifts; returns null if any of
     * very light, light, medium or heavy is missing.
     */
    fun quadraticFormulaAndFormulaTest(equationTests: CommonEquationTests): Pair<QuadraticFormula, FormulaTest>? {
        val veryLight = equationTests.veryLight ?: return null
        val light = equationTests.light ?: return null
        val medium = equationTests.medium ?: return null
        val heavy = equationTests.heavy ?: return null
        val oneRepMaxVelocity = equationTests.oneRepMaxVelocity

        // Each point pairs a lift's velocity with its weight, so the line predicts weight from
        // velocity.
        val dataPointsAndVelocity = arrayOf(
            LinearRegressionPoint(
                veryLight.velocity.toDouble(), veryLight.liftWeight.toDouble()
            ),
            LinearRegressionPoint(
                light.velocity.toDouble(), light.liftWeight.toDouble()
            ),
            LinearRegressionPoint(
                medium.velocity.toDouble(), medium.liftWeight.toDouble()
            ),
            LinearRegressionPoint(
                heavy.velocity.toDouble(), heavy.liftWeight.toDouble()
            ),
        )
        val linearRegression = LinearRegression(dataPointsAndVelocity.toList())

        val slope = linearRegression.slope

        val intercept = linearRegression.constantCoefficient()
        // weight predicted by the velocity/weight line at the one rep max velocity
        val oneRepMaxWeight = (slope * oneRepMaxVelocity.toDouble()) + intercept

        // The BigDecimal is built from the double's string form, which keeps the short decimal
        // text rather than the full binary expansion.
        val formulaTest = FormulaTest(
            veryLightWeight = veryLight.liftWeight,
            lightWeight = light.liftWeight,
            mediumWeight = medium.liftWeight,
            heavyWeight = heavy.liftWeight,
            oneRepetitionMaximumWeight = BigDecimal(oneRepMaxWeight.toString()),
            veryLightVelocity = veryLight.velocity,
            lightVelocity = light.velocity,
            mediumVelocity = medium.velocity,
            heavyVelocity = heavy.velocity,
            oneRepetitionMaximum1RMVelocity = oneRepMaxVelocity,
        )

        // velocity against percentage of the one rep max weight
        val dataPoints = arrayOf(
            LinearRegressionPoint(
                veryLight.velocity.toDouble(), veryLight.liftWeight.toDouble() / oneRepMaxWeight * 100
            ),
            LinearRegressionPoint(
                light.velocity.toDouble(), light.liftWeight.toDouble() / oneRepMaxWeight * 100
            ),
            LinearRegressionPoint(
                medium.velocity.toDouble(), medium.liftWeight.toDouble() / oneRepMaxWeight * 100
            ),
            LinearRegressionPoint(
                heavy.velocity.toDouble(), heavy.liftWeight.toDouble() / oneRepMaxWeight * 100
            ),
        )
        // The formula is fitted to those percent points. calculateIntensity then evaluates it at a
        // velocity to get a percent of one rep max.
        val quadraticFormula = LinearRegression(dataPoints.toList()).toFormula()
        return Pair(quadraticFormula, formulaTest)
    }
}
