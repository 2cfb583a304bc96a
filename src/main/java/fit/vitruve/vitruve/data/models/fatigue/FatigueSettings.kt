/*
 * Groups an optional intra fatigue percentage with optional between-settings, and either may be
 * null.
 */
package fit.vitruve.vitruve.data.models.fatigue

import java.io.Serializable

data class FatigueSettings(
    val fatigueIntraPercentage: Int?,
    val fatigueBetweenSettings: FatigueBetweenSettings?
): Serializable
