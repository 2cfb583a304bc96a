package fit.vitruve.vitruve.presentation.views.trainingSummary

/**
 * Action to delete Section Repetition
 *
 * Executes delete sections of repetitions
 */
internal class RepetitionSectionDeleteAction(
    private val activity: TrainingSummaryActivity,
    val sectionIndex: Int
) : () -> Unit {
    override fun invoke() = with(activity) {
        // Removes the whole set; unlike single repetitions, no analytics event is sent.
        repetitionsAdapter.removeSet(sectionIndex)
    }
}
