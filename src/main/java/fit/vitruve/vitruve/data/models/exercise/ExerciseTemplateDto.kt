/*
 * Describes an exercise template that Gson reads from JSON, combining its identifiers and name
 * with optional media, tags, muscle references, a formula and training metrics.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.training.TrainingMetric

import java.io.Serializable

/**
 * Only firebaseID, templateID and name are non-nullable; muscles arrive as ID strings under the
 * "muscles" key rather than as ExerciseMuscle objects.
 */
data class ExerciseTemplateDto(
    @SerializedName("_id")
    val firebaseID: String,
    @SerializedName("templateId")
    val templateID: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("imagePath")
    val imagePath: String?,
    @SerializedName("tags")
    val tags: List<String>?,
    @SerializedName("predominantWorkGroup")
    val predominantWorkGroup: MuscleWorkGroup?,
    @SerializedName("muscles")
    val musclesIDs: List<String>?,
    @SerializedName("videoUrl")
    val videoURL: String?,
    @SerializedName("formula")
    val formula: ExerciseTemplateFormula?,
    @SerializedName("mainMetric")
    val mainMetric: TrainingMetric?,
    @SerializedName("secondaryMetrics")
    val secondaryMetrics: List<TrainingMetric>?
): Serializable
