/*
 * Gson fills this muscle entry from JSON; firebaseID is read from the "_id" key, not "firebaseID".
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ExerciseMuscle(
    @SerializedName("_id")
    val firebaseID: String,
    @SerializedName("name")
    val name: MuscleName,
    @SerializedName("workGroup")
    val workGroup: MuscleWorkGroup
): Serializable
