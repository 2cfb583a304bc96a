/*
 * Holds one exercise as it arrives in JSON. Gson's @SerializedName maps each wire key onto a
 * property whose Kotlin name can differ, such as "_id" to id, "exerciseId" to uniqueName or
 * "photo" to iconPath. Every property except id is nullable, so an absent key leaves that property
 * null rather than giving it a default.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import java.io.Serializable
import java.math.BigDecimal

/**
 * Because it implements Serializable, Java serialization of an instance succeeds only if every
 * nested type in its fields, such as FormulaDto, MuscleWorkGroup and TrainingMetric, is
 * serializable too. BigDecimal keeps parsed record and threshold decimals exact instead of
 * rounding them to binary floating point. As a data class, equals and copy cover all fields.
 */
data class ExerciseDto(
    @SerializedName("_id")
    val id: String,
    @SerializedName("exerciseId")
    val uniqueName: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("formulas")
    val formulas: List<FormulaDto>?,
    @SerializedName("owner")
    val ownerId: String?,
    @SerializedName("athlete")
    val athleteId: String?,
    @SerializedName("photo")
    val iconPath: String?,
    @SerializedName("rom")
    val rangeOfMotionROM: Int?,
    @SerializedName("thresholdRM")
    val oneRepMaxVelocityThreshold: BigDecimal?,
    @SerializedName("vbtCamRom")
    val vbtCamRangeOfMotionROM: Int?,
    @SerializedName("maxSpeedRecord")
    val maxSpeedRecord: BigDecimal?,
    @SerializedName("peakSpeedRecord")
    val peakVelocityRecord: BigDecimal?,
    @SerializedName("powerRecord")
    val powerRecord: BigDecimal?,
    @SerializedName("avgSpeedRecord")
    val averageSpeedRecord: BigDecimal?,
    @SerializedName("deleted")
    val deleted: Boolean?,
    @SerializedName("organization")
    val organizationId: String?,
    @SerializedName("predominantWorkGroup")
    val predominantWorkGroup: MuscleWorkGroup?,
    @SerializedName("muscles")
    val muscleIds: List<String>?,
    @SerializedName("vitruveTags")
    val vitruveTags: List<String>?,
    @SerializedName("customTags")
    val customTags: List<String>?,
    @SerializedName("isFavourite")
    val isFavourite: Boolean?,
    @SerializedName("videoUrl")
    val videoUrl: String?,
    @SerializedName("comments")
    val comments: String?,
    @SerializedName("mainVariable")
    val mainVariable: ExerciseMainVariable?,
    @SerializedName("isVitruveExercise")
    val isVitruveExercise: Boolean?,
    @SerializedName("organizationsWhereThisExerciseIsUsed")
    val organizationsWhereThisExerciseIsUsed: List<String>?,
    @SerializedName("parentExercises")
    val parentExercises: List<String>?,
    @SerializedName("searchTerms")
    val searchTerms: List<String>?,
    @SerializedName("mainMetric")
    val mainMetric: TrainingMetric?,
    @SerializedName("secondaryMetrics")
    val secondaryMetrics: List<TrainingMetric>?
) : Serializable
