/*
 * Declares the input checks the presentation layer runs on percentages, emails, passwords, names,
 * body and lift measurements, speed, range of motion and exercise, comment and tag text. Each
 * check returns true when the value is acceptable.
 */
package fit.vitruve.vitruve.presentation.utils.dataValidator

import java.math.BigDecimal

interface DataValidator {
    fun validatePercentage0to100(value: Any): Boolean

    fun validatePercentage1to99(value: Any): Boolean

    fun validateEmailBasic(email: String): Boolean

    fun validateEmailAdvanced(email: String): Boolean

    fun validateFirebasePasswordBasic(password: String): Boolean

    fun validateFirebasePasswordAdvanced(password: String): Boolean

    fun validateName(name: String): Boolean

    fun validateAthleteHeight(heightInCentimeters: BigDecimal): Boolean

    fun validateAthleteBodyWeight(bodyWeightInKilograms: BigDecimal): Boolean

    fun validateLiftWeight(liftWeightInKilograms: BigDecimal): Boolean

    fun validateRepetitionSpeed(repetitionSpeed: BigDecimal): Boolean

    fun validateRangeOfMotion(rom: BigDecimal): Boolean

    /**
     * Whole-number overload; its bounds come from a different source than the BigDecimal
     * overload's.
     */
    fun validateRangeOfMotion(rom: Int): Boolean

    fun validateExerciseName(name: String): Boolean

    fun validateExerciseCommentName(comment: String): Boolean

    fun validateTagName(tag: String): Boolean
}
