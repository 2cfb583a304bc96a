/*
 * Stores optional bounds as integers scaled by 100, and the getters divide back, so 250 becomes
 * 2.5 and null stays null.
 */
package fit.vitruve.vitruve.presentation.models

import java.io.Serializable

data class VelocityZonesRangeConfiguration(
    val minValueScaled: Int?,
    val maxValueScaled: Int?
) : Serializable {
    val maxValue: Float?
        get() = maxValueScaled?.let { it / 100f }
    val minValue: Float?
        get() = minValueScaled?.let { it / 100f }
}
