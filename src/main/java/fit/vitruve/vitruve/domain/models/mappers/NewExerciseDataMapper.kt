/*
 * Builds the create requests for a new exercise, either from scratch or from a template, using the
 * same NewExercise model. Both paths pass optional texts through processStringResponse and convert
 * the formula with toDTO when one is present.
 */
package fit.vitruve.vitruve.domain.models.mappers

import fit.vitruve.vitruve.data.models.exercise.NewExerciseDto
import fit.vitruve.vitruve.data.models.exercise.NewExerciseFromTemplateDto
import fit.vitruve.vitruve.domain.models.exercise.NewExercise
import fit.vitruve.vitruve.domain.models.exercise.toDTO

/**
 * Missing lists become empty, a missing favourite becomes false and a missing
 * isGenericAthleteExercise becomes true.
 */
fun NewExercise.toNewExerciseDTO(): NewExerciseDto {
    return NewExerciseDto(
        name = this.name.toString(),
        comments = processStringResponse(this.comments),
        imagePath = processStringResponse(this.imagePath),
        vitruveTags = this.vitruveTags ?: emptyList(),
        customTags = this.customTags ?: emptyList(),
        isFavourite = this.isFavourite ?: false,
        rom = this.rom,
        thresholdRM = this.thresholdRM,
        predominantWorkGroup = this.predominantWorkGroup,
        muscles = this.muscles ?: emptyList(),
        videoUrl = processStringResponse(this.videoUrl),
        formula = this.formula?.toDTO(),
        isGenericAthleteExercise = this.isGenericAthleteExercise ?: true
    )
}

/**
 * Here isFavourite is passed as is, null included, unlike in toNewExerciseDTO.
 */
fun NewExercise.toNewExerciseFromTemplateDTO(): NewExerciseFromTemplateDto {
    return NewExerciseFromTemplateDto(
        templateId = this.templateId.toString(),
        comments = processStringResponse(this.comments),
        isFavourite = this.isFavourite,
        rom = this.rom,
        thresholdRM = this.thresholdRM,
        formula = this.formula?.toDTO(),
        videoUrl = processStringResponse(this.videoUrl)
    )
}

/**
 * Maps null and "" to null and keeps anything else, including " ", because only emptiness is
 * checked.
 */
fun processStringResponse(value: String?): String? {
    return value.let { if (it.isNullOrEmpty()) null else it }
}
