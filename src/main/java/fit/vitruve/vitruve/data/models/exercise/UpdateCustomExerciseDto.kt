/*
 * Holds the full set of values for editing a custom exercise, each tied by a Gson @SerializedName
 * to a fixed JSON key. Only name must be given. isFavourite defaults to false and every other
 * field defaults to null, so a caller can build an instance from just a name and the fields it
 * needs.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Being a data class, it gets value-based equals, hashCode and copy(). Implementing Serializable
 * allows it to go through Java serialization.
 */
data class UpdateCustomExerciseDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("comments")
    val comments: String? = null,
    @SerializedName("photo")
    val photo: String? = null,
    @SerializedName("vitruveTags")
    val vitruveTags: List<String>? = null,
    @SerializedName("customTags")
    val customTags: List<String>? = null,
    @SerializedName("isFavourite")
    val isFavourite: Boolean = false,
    @SerializedName("rom")
    val rom: Int? = null,
    @SerializedName("thresholdRM")
    val thresholdRM: Double? = null,
    @SerializedName("predominantWorkGroup")
    val predominantWorkGroup: MuscleWorkGroup? = null,
    @SerializedName("muscles")
    val muscles: List<String>? = null,
    @SerializedName("videoUrl")
    val videoUrl: String? = null,
    @SerializedName("formula")
    val formula: ExerciseTemplateFormula? = null,
    @SerializedName("formulas")
    val formulas: List<ExerciseTemplateFormula>? = null,
    @SerializedName("isGenericAthleteExercise")
    val isGenericAthleteExercise: Boolean? = null
) : Serializable
