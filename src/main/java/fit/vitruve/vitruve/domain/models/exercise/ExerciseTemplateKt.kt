package fit.vitruve.vitruve.domain.models.exercise

/**
 * templateID fills both name and templateId; uniqueName, mainMetric and secondaryMetrics are not
 * carried over.
 */
fun ExerciseTemplate.toNewExercise(): NewExercise {
    return NewExercise(
        name = templateID,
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
