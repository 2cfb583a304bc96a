/*
 * Closes VitruveLiveScreenActivity with RESULT_CANCELED. The result is set before finish so the
 * caller receives it.
 */
package fit.vitruve.vitruve.presentation.views.vitruveLiveScreen

import android.app.Activity

import kotlin.jvm.functions.Function0

internal class CancelAndFinish(private val activity: VitruveLiveScreenActivity) :
    Function0<Unit> {
    override fun invoke() {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
