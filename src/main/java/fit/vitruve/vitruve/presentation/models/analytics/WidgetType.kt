/*
 * Six widget kinds whose titles are camelCase strings, not constant names.
 */
package fit.vitruve.vitruve.presentation.models.analytics

enum class WidgetType(val title: String) {
    ROM("rom"),
    MEAN_POWER("meanPower"),
    FATIGUE("fatigue"),
    WEIGHT("weight"),
    PEAK_VELOCITY("peakVelocity"),
    MAIN_VELOCITY("mainVelocity")
}
