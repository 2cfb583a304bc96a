/*
 * Gson payload whose JSON keys are fixed by @SerializedName, so Kotlin property renames such as
 * newFormula keep their wire names.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UpdateNoCustomExerciseDto(
    @SerializedName(value = "comments")
    val comments: String? = null,

    @SerializedName(value = "isFavourite")
    val isFavourite: Boolean = false,

    @SerializedName(value = "rom")
    val rom: Int? = null,

    @SerializedName(value = "thresholdRM")
    val thresholdRM: Double? = null,

    @SerializedName(value = "videoUrl")
    val videoUrl: String? = null,

    @SerializedName(value = "formula")
    val newFormula: ExerciseTemplateFormula?,

    @SerializedName(value = "formulas")
    val replacingFormulas: List<ExerciseTemplateFormula>?
): Serializable
