/*
 * Describes a partial update to an exercise, one wrapper per editable field, with every field
 * defaulting to UpdateValue.NoNewValue or UpdateNullableValue.NoNewValue. Callers set only the
 * fields they want to change. isNotEmpty and isEmpty report whether any wrapper carries a value.
 */
package fit.vitruve.vitruve.domain.models.exercise

import fit.vitruve.vitruve.data.models.UpdateNullableValue
import fit.vitruve.vitruve.data.models.UpdateValue
import fit.vitruve.vitruve.data.models.exercise.ExerciseMainVariable
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import java.math.BigDecimal

class UpdateExerciseData(
	val name: UpdateValue<String> = UpdateValue.NoNewValue(),
	val imagePath: UpdateNullableValue<String> = UpdateNullableValue.NoNewValue(),
	val formulas: UpdateValue<List<ExerciseFormula>> = UpdateValue.NoNewValue(),
	val rangeOfMotionROM: UpdateValue<Int> = UpdateValue.NoNewValue(),
	val vbtCamRom: UpdateValue<Int> = UpdateValue.NoNewValue(),
	val thresholdOneRepetitionMaximum1RM: UpdateValue<BigDecimal?> = UpdateValue.NoNewValue(),
	val predominantWorkGroup: UpdateValue<MuscleWorkGroup> = UpdateValue.NoNewValue(),
	val muscleIds: UpdateValue<List<String>> = UpdateValue.NoNewValue(),
	val vitruveTags: UpdateValue<List<String>> = UpdateValue.NoNewValue(),
	val customTags: UpdateValue<List<String>> = UpdateValue.NoNewValue(),
	val mainVariable: UpdateValue<ExerciseMainVariable> = UpdateValue.NoNewValue(),
	val isFavourite: UpdateValue<Boolean> = UpdateValue.NoNewValue(),
	val videoUrl: UpdateValue<String> = UpdateValue.NoNewValue(),
	val comments: UpdateValue<String> = UpdateValue.NoNewValue(),
	val mainMetrics: UpdateValue<TrainingMetric> = UpdateValue.NoNewValue(),
	val secondaryMetrics: UpdateValue<List<TrainingMetric>> = UpdateValue.NoNewValue(),
) {
	fun isNotEmpty(): Boolean {
		// imagePath is the only field tested with hasNullableValue.
		// thresholdOneRepetitionMaximum1RM holds a nullable BigDecimal but is tested with hasValue
		// like the others.
		return name.hasValue() || imagePath.hasNullableValue() || formulas.hasValue()
				|| rangeOfMotionROM.hasValue() || vbtCamRom.hasValue() || thresholdOneRepetitionMaximum1RM.hasValue()
				|| predominantWorkGroup.hasValue() || muscleIds.hasValue() || vitruveTags.hasValue()
				|| customTags.hasValue() || mainVariable.hasValue() || isFavourite.hasValue() || videoUrl.hasValue()
				|| comments.hasValue() || mainMetrics.hasValue() || secondaryMetrics.hasValue()
	}

	/**
	 * isEmpty is the plain negation of isNotEmpty, so a new field must be added to the chain above
	 * or isEmpty will ignore it.
	 */
	fun isEmpty(): Boolean = isNotEmpty().not()
}
