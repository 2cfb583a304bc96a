/*
 * Holds validation bounds and count limits for training data. Velocity and load zone bounds appear
 * twice: as two-decimal BigDecimal values and as integers scaled by 100.
 */
package fit.vitruve.vitruve.presentation.utils

import java.math.BigDecimal

object TrainingConstants {

    const val MIN_NAME_LENGTH = 2
    const val MAX_NAME_LENGTH = 50
    const val MIN_COMMENTS_LENGTH = 3
    const val MAX_COMMENTS_LENGTH = 400

    const val MIN_TAG_NAME_LENGTH = 2

    const val MAX_TAG_NAME_LENGTH = 25

    const val MAX_PHONE_NUMBER_DIGITS = 15
    const val MIN_PHONE_NUMBER_DIGITS = 8

    /**
     * BigDecimal equals also compares scale, so 1000.0 does not equal 1000.00; compare against
     * these bounds with compareTo.
     */
    val MAX_LIFT_WEIGHT_IN_KG = BigDecimal("1000.00")
    val MIN_LIFT_WEIGHT_IN_KG = BigDecimal("0.10")

    val MAX_BODY_WEIGHT_IN_KG = BigDecimal("500.00")
    val MIN_BODY_WEIGHT_IN_KG = BigDecimal("20.00")

    val MAX_PERSON_HEIGHT_IN_CM = BigDecimal("300.00")
    val MIN_PERSON_HEIGHT_IN_CM = BigDecimal("40.00")

    val MAX_REPETITION_SPEED_IN_METERS_PER_SECOND = BigDecimal("3.00")
    val MIN_REPETITION_SPEED_IN_METERS_PER_SECOND = BigDecimal("0.10")

    const val MIN_RANGE_OF_MOTION_IN_CM = 10
    const val MAX_RANGE_OF_MOTION_IN_CM = 99
    /**
     * The default lies inside the 10 to 99 range.
     */
    const val DEFAULT_RANGE_OF_MOTION_IN_CM = 20
    /**
     * Standard gravity in metres per second squared.
     */
    val EARTH_ACCELERATION = BigDecimal("9.81")

    /**
     * Load zones share edges: each minimum equals the next zone's maximum (1.00, 0.75, 0.50), so
     * together they span 0.05 to 1.30 with no gap.
     */
    val VERY_LIGHT_LOAD_MAX = BigDecimal("1.30")
    val VERY_LIGHT_LOAD_MIN = BigDecimal("1.00")

    val LIGHT_LOAD_MAX = BigDecimal("1.00")
    val LIGHT_LOAD_MIN = BigDecimal("0.75")

    val HEAVY_LOAD_MAX = BigDecimal("0.75")
    val HEAVY_LOAD_MIN = BigDecimal("0.50")

    val VERY_HEAVY_LOAD_MAX = BigDecimal("0.50")
    val VERY_HEAVY_LOAD_MIN = BigDecimal("0.05")

    /**
     * Stepping from 0.05 to 1.30 by 0.05 gives 26 values.
     */
    val VELOCITY_ZONES_MAX = BigDecimal("1.30")
    val VELOCITY_ZONES_STEP = BigDecimal("0.05")
    val VELOCITY_ZONES_MIN = BigDecimal("0.05")

    /**
     * Each scaled value is the decimal bound times 100, e.g. 1.30 becomes 130 and 0.05 becomes 5.
     */
    const val VERY_LIGHT_LOAD_MIN_SCALED  = 100
    const val VERY_LIGHT_LOAD_MAX_SCALED = 130
    const val LIGHT_LOAD_MIN_SCALED = 75
    const val LIGHT_LOAD_MAX_SCALED = 100
    const val HEAVY_LOAD_MIN_SCALED = 50
    const val HEAVY_LOAD_MAX_SCALED = 75
    const val VERY_HEAVY_LOAD_MIN_SCALED = 5
    const val VERY_HEAVY_LOAD_MAX_SCALED = 50

    const val VELOCITY_ZONES_MAX_SCALED = 130
    const val VELOCITY_ZONES_STEP_SCALED = 5
    const val VELOCITY_ZONES_MIN_SCALED = 5
    /**
     * The disabled values lie one step outside the enabled range: 0 is 5 below the minimum of 5,
     * and 135 is 5 above the maximum of 130.
     */
    const val VELOCITY_ZONES_MIN_DISABLED_SCALED = 0
    const val VELOCITY_ZONES_MAX_DISABLED_SCALED = 135


    const val VELOCITY_ZONES_MIN_SEPARATION_SCALED = 5 // velocity zones cannot be adjacent to or overlap each other

    const val MAX_ORGANIZATIONS_FOR_EXERCISES = 5

    const val MAX_EXERCISES_FOR_ORGANIZATION = 20

    const val MAX_CUSTOM_TAGS_FOR_ORGANIZATION = 15

    const val MAX_TAGS = 3

    const val MAX_FAVORITES_COUNT = 15

    const val MAX_ORGANIZATION_ATHLETES = 10000

    const val MAX_ORGANIZATIONS_TRAININGS_LIMIT = 5

    const val MAX_ATHLETES_TRAININGS_LIMIT = 20

    const val MAX_TRAINING_RECORDS_FOR_ATHLETE_LIMIT = 50

}
