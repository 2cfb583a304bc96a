package fit.vitruve.vitruve.presentation.views.trainingSummary

/**
 * Action to delete Repetition
 *
 * Removes the repetition from the list and reports the deletion to analytics
 */
internal class RepetitionDeleteAction(
    private val activity: TrainingSummaryActivity,
    val sectionIndex: Int,
    val itemIndex: Int
) : () -> Unit {
    override fun invoke() {
        with(activity.repetitionsAdapter) {
            // The third argument is read from the repetition at these indices before it is
            // removed.
            removeRepetition(
                sectionIndex,
                itemIndex,
                repetition(
                    sectionIndex,
                    itemIndex
                ).itemIndex
            )
        }
        // The analytics event is sent only after the removal call returns.
        activity.sendDeleteRepClickToAnalytics()
    }


}
