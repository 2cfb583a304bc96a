package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Data class representing a new exercise.
 *
 * @property name Name of the exercise
 * @property comments Short comment about the exercise
 * @property imagePath Image path of the exercise image
 * @property vitruveTags Array of Vitruve tags for the exercise
 * @property customTags Array of custom tags for the exercise
 * @property isFavourite Boolean value indicating whether exercise is favourite
 * @property rom Range of motion value of exercise
 * @property thresholdRM Threshold value of exercise
 * @property predominantWorkGroup Work group tag for an exercise
 * @property muscles Array of muscle tags
 * @property videoUrl URL of demo video of exercise
 * @property formula Formula of the exercise
 * @property isGenericAthleteExercise Boolean value indicating whether exercise is a generic athlete exercise
 */

data class NewExerciseDto(
    @SerializedName("name")
    val name: String,
    @SerializedName("comments")
    val comments: String? = null,
    @SerializedName("imagePath")
    val imagePath: String? = null,
    @SerializedName("vitruveTags")
    val vitruveTags: List<String>,
    @SerializedName("customTags")
    val customTags: List<String>,
    @SerializedName("isFavourite")
    val isFavourite: Boolean = false,
    @SerializedName("rom")
    val rom: Int? = 20,
    @SerializedName("thresholdRM")
    val thresholdRM: Double? = null,
    @SerializedName("predominantWorkGroup")
    val predominantWorkGroup: MuscleWorkGroup? = null,
    @SerializedName("muscles")
    val muscles: List<String>,
    @SerializedName("videoUrl")
    val videoUrl: String? = null,
    @SerializedName("formula")
    val formula: ExerciseTemplateFormula? = null,
    @SerializedName("isGenericAthleteExercise")
    val isGenericAthleteExercise: Boolean,
): Serializable
