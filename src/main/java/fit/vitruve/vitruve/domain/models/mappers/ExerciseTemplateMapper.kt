/*
 * Turns an exercise template DTO into the domain ExerciseTemplate, filling in empty lists and
 * default metrics where the DTO has none. When a formula is present, toFormula converts it into a
 * domain ExerciseFormula.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateDto
import fit.vitruve.vitruve.data.models.exercise.ExerciseTemplateFormula
import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate

object ExerciseTemplateMapper {

    fun dtoToEntity(dto: ExerciseTemplateDto): ExerciseTemplate {
        val (
            firebaseID,
            templateID,
            name,
            imagePath,
            tags,
            predominantWorkGroup,
            musclesIDs,
            videoURL,
            formula,
            mainMetric,
            secondaryMetrics
        ) = dto

        // The arguments are positional, like the destructuring above, so both must follow the
        // property order of ExerciseTemplateDto and of ExerciseTemplate.
        return ExerciseTemplate(
            firebaseID,
            templateID,
            name,
            imagePath,
            tags ?: emptyList(),
            predominantWorkGroup,
            musclesIDs ?: emptyList(),
            videoURL,
            formula?.toFormula(),
            mainMetric ?: TrainingMetric.MAIN_VELOCITY_METRIC,
            secondaryMetricsOrDefault(secondaryMetrics)
        )
    }

    /**
     * Unlike ExerciseMapper.dtoToEntity, an empty list also gets the default, so both null and an
     * empty list give POWER, PEAK_VELOCITY, ROM.
     */
    private fun secondaryMetricsOrDefault(secondaryMetrics: List<TrainingMetric>?): List<TrainingMetric> {
        return if(secondaryMetrics.isNullOrEmpty()) {
            listOf(TrainingMetric.POWER, TrainingMetric.PEAK_VELOCITY, TrainingMetric.ROM)
        } else { secondaryMetrics }
    }

    /**
     * Going through toString keeps the printed digits, so 0.1 becomes BigDecimal 0.1 rather than
     * its binary expansion. The result has an empty name and is not the favourite.
     */
    fun ExerciseTemplateFormula.toFormula(): ExerciseFormula {
        // An absent r2 stays null; date is null and createdWithVBTCam is false.
        return ExerciseFormula(
            name = "",
            a = this.a.toString().toBigDecimal(),
            b = this.b.toString().toBigDecimal(),
            c = this.c.toString().toBigDecimal(),
            r2 = this.r2?.toString()?.toBigDecimal(),
            formulaTest = this.test,
            isFavourite = false,
            date = null,
            createdWithVBTCam = false
        )
    }
}
