/*
 * Two repetition phases; @SerializedName makes Gson map them to and from single letters.
 */
package fit.vitruve.vitruve.data.models.training

import com.google.gson.annotations.SerializedName

enum class RepetitionPhase(val rawValue: String) {
    @SerializedName("C")
    CONCENTRIC("C"),

    @SerializedName("E")
    ECCENTRIC("E")
}
