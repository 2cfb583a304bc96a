/*
 * Names the leading velocity metric, tying each constant to a short wire code used by Gson and by
 * lookup.
 */
package fit.vitruve.vitruve.data.models.training.newTraining

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class MainVelocityMetric(val rawValue : String) : Serializable {
    @SerializedName("MPV")
    MEAN_PROPULSIVE_VELOCITY("MPV"),
    @SerializedName("MV")
    AVERAGE_VELOCITY("MV");

    companion object {
        /**
         * Matches codes exactly, so an unknown code gives null.
         */
        fun create(rawValue: String): MainVelocityMetric? = values().firstOrNull { it.rawValue == rawValue }
    }
}
