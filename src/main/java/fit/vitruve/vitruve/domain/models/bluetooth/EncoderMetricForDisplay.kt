/*
 * Display metrics for an encoder, each mapped to a one-letter raw code.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

enum class EncoderMetricForDisplay(val rawValue: String) {
    MEAN_VELOCITY_MV("M"),
    MEAN_PROPULSIVE_VELOCITY_MPV("P")
}
