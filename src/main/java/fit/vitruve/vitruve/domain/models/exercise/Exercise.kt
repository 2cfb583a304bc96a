/*
 * Exercise holds one exercise's stored data and converts it into a NewExercise. The conversion
 * draws on the formulas list twice: once for a velocity threshold through formattedMaxVelocity,
 * and once to build a single formula from the first favourite. It also classifies the edit source
 * by comparing uniqueName with generic ids and with id.
 */
package fit.vitruve.vitruve.domain.models.exercise

import fit.vitruve.vitruve.data.models.exercise.ExerciseMainVariable
import fit.vitruve.vitruve.data.models.exercise.MuscleWorkGroup
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.presentation.models.ExerciseName
import java.io.Serializable
import java.math.BigDecimal

data class Exercise(
    val id: String,
    val uniqueName: String,
    val name: String,
    val formulas: List<ExerciseFormula>,
    val athleteId: String,
    val iconPath: String?,
    var rangeOfMotionROM: Int,
    var oneRepMaxVelocityThreshold: BigDecimal?,
    val vbtCamRangeOfMotionROM: Int,
    val maxSpeedRecord: BigDecimal?,
    val peakSpeedRecord: BigDecimal?,
    val powerRecord: BigDecimal?,
    val predominantWorkGroup: MuscleWorkGroup?,
    val muscleIds: List<String>,
    val vitruveTags: List<String>,
    val customTags: List<String>,
    val isFavourite: Boolean,
    val videoUrl: String?,
    val comments: String?,
    val mainVariable: ExerciseMainVariable = ExerciseMainVariable.MEAN_PROPULSIVE_VELOCITY_MPV,
    val searchTerms: List<String>,
    val mainMetric: TrainingMetric,
    val secondaryMetrics: List<TrainingMetric>
) : Serializable {

    // Uses the 1RM velocity threshold, or else the highest known velocity of the favourite formula's test
    val formattedMaxVelocity: Float?
        get() {
            return if (oneRepMaxVelocityThreshold != null)
                oneRepMaxVelocityThreshold?.toFloat()
            else
                formulas.firstOrNull { it.isFavourite }?.formulaTest?.let {
                    // Missing velocities are dropped, so 1.2, null and 0.8 give 1.2. If every
                    // velocity is null, or no formula is favourite, the result is null.
                    listOfNotNull(
                        it.veryLightVelocity,
                        it.lightVelocity,
                        it.mediumVelocity,
                        it.heavyVelocity,
                        it.oneRepetitionMaximum1RMVelocity
                    ).maxOrNull()
                }?.toFloat()
        }

    /**
     * thresholdRM passes through Float before Double, so the BigDecimal value keeps only float
     * precision.
     */
    fun toNewExercise(): NewExercise = NewExercise(
        firebaseId = id,
        name = name,
        comments = comments,
        uniqueName = uniqueName,
        imagePath = iconPath,
        vitruveTags = vitruveTags,
        customTags = customTags,
        isFavourite = isFavourite,
        rom = rangeOfMotionROM,
        thresholdRM = formattedMaxVelocity?.toDouble(),
        predominantWorkGroup = predominantWorkGroup,
        videoUrl = videoUrl,
        muscles = muscleIds,
        formula = exerciseFormula(),
        formulas = formulas,
        editFrom = editFrom()
    )

    /**
     * The generic check runs first, so a generic exercise whose id equals its uniqueName counts as
     * GENERIC, not NEW.
     */
    private fun editFrom(): EditFrom = when {
        uniqueName in ExerciseName.genericExerciseIds -> EditFrom.GENERIC
        id == uniqueName -> EditFrom.NEW
        else -> EditFrom.TEMPLATE
    }

    /**
     * An empty list gives null. A non-empty list with no favourite still yields a formula with
     * zero coefficients, null r2, test and date, isFavourite true and createdWithVBTCam false.
     */
    private fun exerciseFormula(): ExerciseFormula? = if (formulas.isEmpty()) null
    else {
        val favourite = formulas.firstOrNull { it.isFavourite == true }
        // The name is always empty here, whatever the favourite formula is called.
        ExerciseFormula(
            a = favourite?.a ?: BigDecimal.ZERO,
            b = favourite?.b ?: BigDecimal.ZERO,
            c = favourite?.c ?: BigDecimal.ZERO,
            r2 = favourite?.r2,
            name = "",
            isFavourite = favourite?.isFavourite ?: true,
            formulaTest = favourite?.formulaTest,
            date = favourite?.date,
            createdWithVBTCam = favourite?.createdWithVBTCam ?: false
        )
    }
}
