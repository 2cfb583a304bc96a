package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Data class used for creating a new exercise from a template.
 *
 * @property templateId Id of the exercise template used as base
 * @property comments Short comment of the exercise
 * @property isFavourite Boolean used for indicating whether this exercise is a favourite or not
 * @property rom Range of motion
 * @property thresholdRM Additional threshold for the specific exercise
 * @property formula Formula of the exercise
 * @property videoUrl URL of demo video of exercise
 *
 */
data class NewExerciseFromTemplateDto(
    @SerializedName("templateId")
    val templateId: String,
    @SerializedName("comments")
    val comments: String? = null,
    @SerializedName("isFavourite")
    val isFavourite: Boolean? = false,
    @SerializedName("rom")
    val rom: Int? = 20,
    @SerializedName("thresholdRM")
    val thresholdRM: Double? = null,
    @SerializedName("formula")
    val formula: ExerciseTemplateFormula? = null,
    @SerializedName("videoUrl")
    val videoUrl: String? = null
): Serializable
