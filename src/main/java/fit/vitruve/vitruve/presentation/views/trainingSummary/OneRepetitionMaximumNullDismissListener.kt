package fit.vitruve.vitruve.presentation.views.trainingSummary

import com.getkeepsafe.taptargetview.TapTargetView

import fit.vitruve.vitruve.presentation.utils.AppPreferencesFactory

/**
 * Dismiss listener for the null one repetition maximum feature discovery.
 *
 * Remembers that the alert was shown to the current user when the target is dismissed.
 */
class OneRepetitionMaximumNullDismissListener(
    private val activity: TrainingSummaryActivity
) : TapTargetView.Listener() {
    override fun onTargetDismissed(view: TapTargetView?, userInitiated: Boolean) {
        super.onTargetDismissed(view, userInitiated)
        // Recorded on every dismissal, user-initiated or not, and keyed by the current user id
        // rather than stored once for everyone.
        AppPreferencesFactory.create(activity)
            .setDidShowNullOneRepetitionMaximumAlertForUser(activity.currentUserId)
    }
}
