/*
 * Enumerates the exercise main variables; Gson maps each constant to and from the string in its
 * annotation.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class ExerciseMainVariable(val rawValue: String): Serializable {
    @SerializedName("MPV") MEAN_PROPULSIVE_VELOCITY_MPV("MPV"),
    @SerializedName("VMAX") PEAK_VELOCITY("VMAX"),
    @SerializedName("HEIGHT") HEIGHT("HEIGHT"),
    @SerializedName("MEAN_POWER") MEAN_POWER("MEAN_POWER")
}
