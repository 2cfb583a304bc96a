/*
 * Four fatigue settings; each title repeats its constant's name exactly.
 */
package fit.vitruve.vitruve.presentation.models.analytics

enum class FatigueType(val title: String) {
    NONE("NONE"),
    ENTRE("ENTRE"),
    INTRA("INTRA"),
    BOTH("BOTH");
}
