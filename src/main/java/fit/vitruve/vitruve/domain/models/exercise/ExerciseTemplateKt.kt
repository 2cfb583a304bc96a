package fit.vitruve.vitruve.domain.models.exercise

/**
 * templateID fills both name and templateId; uniqueName, mainMetric and secondaryMetrics are not
 * carried over.
 */
fun ExerciseTemplate.toNewExercise(): NewExercise {
    return NewExercise(
        name = templateID,
        imagePath = imagePath,
        tags = tags,
        predominantWorkGroup = predominantWorkGroup,
        musclesIDs = musclesIDs,
        videoURL = videoURL,
        formula = formula,
        templateId = templateID,
        firestoreID = firebaseID,
        createFrom = CreateFrom.TEMPLATE
    )
}
