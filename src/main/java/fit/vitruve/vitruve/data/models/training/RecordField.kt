/*
 * Lists record kinds, each paired with a camel-case string in rawValue; nothing here maps a string
 * back to a constant.
 */
package fit.vitruve.vitruve.data.models.training

enum class RecordField(val rawValue: String) {
    MAX_SPEED_RECORD("maxSpeedRecord"),
    POWER_RECORD("powerRecord"),
    AVG_SPEED_RECORD("avgSpeedRecord"),
    MAX_WEIGHT_RECORD("maxWeightRecord"),
    PEAK_FORCE_RECORD("peakForceRecord"),
    PEAK_POWER_RECORD("peakPowerRecord"),
    MAX_RM("maxRm"),
}
