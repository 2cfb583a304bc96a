/*
 * Labels a muscle work group as lower body, upper body or both, and each constant's JSON name and
 * rawValue equal its own name.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class MuscleWorkGroup(
    val rawValue: String
): Serializable {
    @SerializedName("LOWER_BODY")
    LOWER_BODY("LOWER_BODY"),
    @SerializedName("UPPER_BODY")
    UPPER_BODY("UPPER_BODY"),
    @SerializedName("BOTH")
    BOTH("BOTH")
}
