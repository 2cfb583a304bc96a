package fit.vitruve.vitruve.domain.models.exercise

/**
 * The template's name (held in uniqueName) becomes the name, and templateID the templateId;
 * mainMetric and secondaryMetrics are not carried over.
 */
fun ExerciseTemplate.toNewExercise(): NewExercise {
    return NewExercise(
        name = uniqueName,
        imagePath = imagePath,
        vitruveTags = tags,
        predominantWorkGroup = predominantWorkGroup,
        muscles = musclesIDs,
        videoUrl = videoURL,
        formula = formula,
        templateId = templateID,
        firebaseId = firebaseID,
        createFrom = CreateFrom.TEMPLATE
    )
}
