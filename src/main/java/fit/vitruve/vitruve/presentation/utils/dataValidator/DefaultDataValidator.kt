/*
 * Implements every check as a stateless predicate, so calls can run in any order. Numeric checks
 * use inclusive bounds taken from literals, the injected limits instance or TrainingConstants'
 * static members. Text checks combine length limits, whitespace rules and pattern matches. Only
 * the percentage checks can throw.
 */
package fit.vitruve.vitruve.presentation.utils.dataValidator

import androidx.core.util.PatternsCompat
import fit.vitruve.vitruve.presentation.utils.TrainingConstants
import androidx.core.text.isDigitsOnly
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Supplies only the height, body weight and lift weight bounds; the other constant-based checks
 * read TrainingConstants directly.
 */
class DefaultDataValidator(
    private val limits: TrainingConstants
) : DataValidator {
    /**
     * Dispatches on the runtime numeric type. Char compares by its code, and a NaN Double or Float
     * gives false. Any other type, such as a numeric String, throws a plain Throwable, which a
     * catch of Exception does not catch.
     */
    override fun validatePercentage0to100(value: Any): Boolean {
        return when (value) {
            is Byte -> value in 0..100
            is Short -> value in 0..100
            is Int -> value in 0..100
            is Long -> value in 0..100
            is UByte -> value in 0u..100u
            is UShort -> value in 0u..100u
            is UInt -> value in 0u..100u
            is ULong -> value in 0u..100u
            is BigInteger -> value in BigInteger.ZERO..BigInteger.valueOf(100)
            is Char -> value in 0.toChar()..100.toChar()
            is Double -> value in 0.0..100.0
            is BigDecimal -> value >= BigDecimal.ZERO && value <= BigDecimal.valueOf(100)
            is Float -> value in 0.0f..100.0f
            else -> throw Throwable("Invalid number class")
        }
    }

    /**
     * Uses the same dispatch with inclusive bounds: 1 and 99 pass, while 0, 100 and 0.5 fail.
     */
    override fun validatePercentage1to99(value: Any): Boolean {
        return when (value) {
            is Byte -> value in 1..99
            is Short -> value in 1..99
            is Int -> value in 1..99
            is Long -> value in 1..99
            is UByte -> value in 1u..99u
            is UShort -> value in 1u..99u
            is UInt -> value in 1u..99u
            is ULong -> value in 1u..99u
            is BigInteger -> value in BigInteger.ONE..BigInteger.valueOf(99L)
            is Char -> value in 1.toChar()..99.toChar()
            is Double -> value in 1.0..99.0
            is BigDecimal -> value >= BigDecimal.ONE && value <= BigDecimal.valueOf(99)
            is Float -> value in 1.0f..99.0f
            else -> throw Throwable("Invalid number class")
        }
    }

    /**
     * Needs only a length of at least 3 and an @ anywhere, so "a@b" and "@@@" both pass.
     */
    override fun validateEmailBasic(email: String): Boolean {
        return email.isNotEmpty() &&
                email.length >= 3 &&
                email.contains("@")
    }

    /**
     * Rejects a leading or trailing space, then requires the whole string to match the
     * PatternsCompat email pattern.
     */
    override fun validateEmailAdvanced(email: String): Boolean {
        return email.isNotEmpty() &&
                email.length >= 3 &&
                email.firstOrNull()?.equals(' ') != true &&
                email.lastOrNull()?.equals(' ') != true &&
                email.contains("@") &&
                PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
    }

    override fun validateFirebasePasswordBasic(password: String): Boolean {
        return password.length >= 6
    }

    /**
     * Limits the length to 6..1000 and forbids any whitespace, so "pass word" fails here although
     * the basic check accepts it.
     */
    override fun validateFirebasePasswordAdvanced(password: String): Boolean {
        return password.isNotEmpty() &&
                password.length >= 6 &&
                password.length <= 1000 &&
                password.none { it.isWhitespace() }
    }

    override fun validateName(name: String): Boolean {
        // This length check also guarantees that first() and last() below never run on an empty
        // string.
        if(name.length !in 2..50) return false
        if(name.first().isWhitespace()) return false
        if(name.last().isWhitespace()) return false
        if(name.isDigitsOnly()) return false

        // "s" is whitespace
        val regex = Regex("^\\p{L}[\\p{L}\\p{Nd}\\s'‘’・]+") // this allows letters and digits after the first letter
        // Requires a letter first, then letters, decimal digits, whitespace, apostrophes or the
        // middle dot. "Ana 2" passes, while "2Ana" and "Ana-Lee" fail.
        return regex.matches(name)
    }

    override fun validateAthleteHeight(heightInCentimeters: BigDecimal): Boolean {
        return heightInCentimeters <= limits.MAX_PERSON_HEIGHT_IN_CM &&
                heightInCentimeters >= limits.MIN_PERSON_HEIGHT_IN_CM
    }

    override fun validateAthleteBodyWeight(bodyWeightInKilograms: BigDecimal): Boolean {
        return bodyWeightInKilograms <= limits.MAX_BODY_WEIGHT_IN_KG &&
                bodyWeightInKilograms >= limits.MIN_BODY_WEIGHT_IN_KG
    }

    override fun validateLiftWeight(liftWeightInKilograms: BigDecimal): Boolean {
        return liftWeightInKilograms <= limits.MAX_LIFT_WEIGHT_IN_KG &&
                liftWeightInKilograms >= limits.MIN_LIFT_WEIGHT_IN_KG
    }

    /**
     * Both bounds are inclusive and come from TrainingConstants, not from the injected limits.
     */
    override fun validateRepetitionSpeed(repetitionSpeed: BigDecimal): Boolean {
        return repetitionSpeed >= TrainingConstants.MIN_REPETITION_SPEED_IN_METERS_PER_SECOND &&
                repetitionSpeed <= TrainingConstants.MAX_REPETITION_SPEED_IN_METERS_PER_SECOND
    }

    /**
     * BigDecimal comparison ignores scale, so 10.00 passes and 9.99 fails.
     */
    override fun validateRangeOfMotion(rom: BigDecimal): Boolean {
        return rom <= BigDecimal.valueOf(99) &&
                rom >= BigDecimal.valueOf(10)
    }

    /**
     * The lower bound is inclusive and the upper exclusive, so a name exactly MAX_NAME_LENGTH long
     * fails.
     */
    override fun validateExerciseName(name: String): Boolean {
        return name.isNotEmpty() &&
                name.length >= TrainingConstants.MIN_NAME_LENGTH &&
                name.length < TrainingConstants.MAX_NAME_LENGTH
    }

    override fun validateExerciseCommentName(comment: String): Boolean {
        return comment.isNotEmpty() &&
                comment.length >= TrainingConstants.MIN_COMMENTS_LENGTH &&
                comment.length < TrainingConstants.MAX_COMMENTS_LENGTH
    }

    /**
     * Uses the same half-open length rule, and any whitespace fails, so "leg day" is rejected.
     */
    override fun validateTagName(tag: String): Boolean {
        return tag.isNotEmpty() &&
                tag.length >= TrainingConstants.MIN_TAG_NAME_LENGTH &&
                tag.length < TrainingConstants.MAX_TAG_NAME_LENGTH &&
                tag.none {
                    it.isWhitespace()
                }
    }

    /**
     * Checks inclusive TrainingConstants bounds rather than the 10..99 literals of the BigDecimal
     * overload.
     */
    override fun validateRangeOfMotion(rom: Int): Boolean {
        return rom in TrainingConstants.MIN_RANGE_OF_MOTION_IN_CM..TrainingConstants.MAX_RANGE_OF_MOTION_IN_CM
    }

}
