/*
 * Describes a partial update of an exercise. Each field is wrapped in UpdateValue or
 * UpdateNullableValue and defaults to NoNewValue, so callers pass only the fields they change.
 * isNotEmpty asks every wrapper whether it carries a value, and isEmpty is its negation, so a
 * caller can check whether an update has anything in it.
 */
package fit.vitruve.vitruve.data.models.exercise

import com.google.gson.annotations.SerializedName

import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.training.TrainingMetric

import java.math.BigDecimal

/**
 * This is not a data class, so two instances with the same fields are not equal. The JSON key
 * photo maps to imagePath. thresholdOneRepetitionMaximum1RM is the only field whose wrapper can
 * itself be null.
 */
class UpdateExerciseDto(
    @SerializedName("name")
    val name: UpdateValue<String> = UpdateValue.NoNewValue(),
    @SerializedName("photo")
    val imagePath: UpdateNullableValue<String> = UpdateNullableValue.NoNewValue(),
    @SerializedName("formulas")
    val formulas: UpdateValue<List<FormulaDto>> = UpdateValue.NoNewValue(),

    @SerializedName("rom")
    val rangeOfMotionROM: UpdateValue<Int> = UpdateValue.NoNewValue(),

    @SerializedName("vbtCamRom")
    val vbtCamRom: UpdateValue<Int> = UpdateValue.NoNewValue(),

    @SerializedName("thresholdRM")
    val thresholdOneRepetitionMaximum1RM: UpdateValue<BigDecimal?>? = UpdateValue.NoNewValue(),

    @SerializedName("predominantWorkGroup")
    val predominantWorkGroup: UpdateValue<MuscleWorkGroup> = UpdateValue.NoNewValue(),
    @SerializedName("muscles")
    val muscleIds: UpdateValue<List<String>> = UpdateValue.NoNewValue(),

    @SerializedName("vitruveTags")
    val vitruveTags: UpdateValue<List<String>> = UpdateValue.NoNewValue(),
    @SerializedName("customTags")
    val customTags: UpdateValue<List<String>> = UpdateValue.NoNewValue(),

    @SerializedName("mainVariable")
    val mainVariable: UpdateValue<ExerciseMainVariable> = UpdateValue.NoNewValue(),

    @SerializedName("isFavourite")
    val isFavourite: UpdateValue<Boolean> = UpdateValue.NoNewValue(),

    @SerializedName("videoUrl")
    val videoUrl: UpdateValue<String> = UpdateValue.NoNewValue(),
    @SerializedName("comments")
    val comments: UpdateValue<String> = UpdateValue.NoNewValue(),

    @SerializedName("mainMetric")
    val mainMetric: UpdateValue<TrainingMetric> = UpdateValue.NoNewValue(),

    @SerializedName("secondaryMetrics")
    val secondaryMetrics: UpdateValue<List<TrainingMetric>> = UpdateValue.NoNewValue(),
) {
  // imagePath is tested with hasNullableValue and all other fields with hasValue. Any field added
  // to the constructor must also be added here, or isNotEmpty and isEmpty will ignore it.
  fun isNotEmpty(): Boolean {
    // The || chain stops at the first field that reports a value. A null
    // thresholdOneRepetitionMaximum1RM wrapper evaluates to null == true, which is false, so it
    // counts as no change instead of throwing.
    return name.hasValue() ||
            imagePath.hasNullableValue() ||
            formulas.hasValue() ||
            rangeOfMotionROM.hasValue() ||
            vbtCamRom.hasValue() ||
            thresholdOneRepetitionMaximum1RM?.hasValue() == true ||
            predominantWorkGroup.hasValue() ||
            muscleIds.hasValue() ||
            vitruveTags.hasValue() ||
            customTags.hasValue() ||
            mainVariable.hasValue() ||
            isFavourite.hasValue() ||
            videoUrl.hasValue() ||
            comments.hasValue() ||
            mainMetric.hasValue() ||
            secondaryMetrics.hasValue()
  }

  // This is the exact negation of isNotEmpty, so the two results always disagree and no separate
  // field checks are kept in sync.
  fun isEmpty(): Boolean = !isNotEmpty()
}
