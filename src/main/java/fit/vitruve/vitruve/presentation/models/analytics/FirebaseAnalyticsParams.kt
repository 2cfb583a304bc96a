/*
 * Holds parameter-name strings as compile-time constants, which Kotlin inlines at each use site,
 * so changing one means recompiling the code that uses it.
 */
package fit.vitruve.vitruve.presentation.models.analytics

object FirebaseAnalyticsParams {
    const val SIGN_IN_SUBTYPE_PARAM = "subtype"
    const val U_ID = "uid"
    const val VALUE = "value"
    const val FATIGUE_PARAM = "fatigueType"
    const val VARIABLES = "variables"
    const val METRIC = "metric"
    const val FEEDBACK_SELECTOR_PARAM = "feedbackSelector"
    /**
     * Key spellings do not follow the constant names: VALUE_ENTER_PARAM is "valueentre", and
     * MV_PARAM is the uppercase "MV".
     */
    const val VALUE_ENTER_PARAM = "valueentre"
    const val VALUE_INTRA_PARAM = "valueintra"
    const val CAMERA_POSITION_PARAM = "cameraPosition"
    const val ENCODER_ID_PARAM = "encoderId"
    const val IS_ACTIVE_PARAM = "isActive"
    const val IS_FAV = "isFav"
    const val EXERCISE_PARAM = "exercise"
    const val MUSCLES = "muscles"
    const val MAIN_METRIC = "mainMetric"
    const val RECORD_PARAM = "record"
    const val MV_PARAM = "MV"
    const val RM_VELOCITY_PARAM = "rmVelocity"
    const val WEIGHT_PARAM = "weight"
    const val ROM_PARAM = "rom"
    const val VELOCITY_PARAM = "velocity"
    const val MAX_PARAM = "max"
    const val MIN_PARAM = "min"
    const val R2_PARAM = "r2"
    const val VIDEO_IMPORTED_PARAM = "videoImported"
    const val PERCENTAGE_PARAM = "percentage"
    const val WIDGET_PARAM = "widget"
    const val USING_CAMERA_PARAM = "usingCamera"
    /**
     * WEIGHT_SUBTYPE_PARAM alone uses an underscore, "weight_subtype", unlike the camelCase keys
     * around it, so copy each key exactly as written.
     */
    const val WEIGHT_SUBTYPE_PARAM = "weight_subtype"
    const val WORK_GROUP = "workGroup"
    const val VITRUVE_TAGS = "vitruveTags"
    const val ICON = "icon"
}
