/*
 * Three weight-click kinds; each title equals its constant's name exactly.
 */
package fit.vitruve.vitruve.presentation.models.analytics

enum class TrainingSummaryWeightClickType(val title: String) {
    PLUS("PLUS"),
    MINUS("MINUS"),
    WEIGHT("WEIGHT");
}
