/*
 * Attaches tooltip texts to the four metric labels of the training header binding. Strings come
 * through ResourcesCompat, built from the context of the binding's root view. Range of motion,
 * power and peak velocity always get fixed labels, while the velocity label depends on the metric
 * passed in.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import androidx.appcompat.widget.TooltipCompat
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.databinding.LayoutTrainingHeaderBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

fun LayoutTrainingHeaderBinding.setUpTooltips(mainVelocityMetric: MainVelocityMetric) {
    val resourcesCompat = ResourcesCompat(this.root.context)
    TooltipCompat.setTooltipText(
        romTextViewHistoryDetail,
        resourcesCompat.getString(R.string.vitruve_range_of_motion_short)
    )
    TooltipCompat.setTooltipText(
        powerTextViewHistoryDetail,
        resourcesCompat.getString(R.string.vitruve_power)
    )
    TooltipCompat.setTooltipText(
        peakVelocityTextViewHistoryDetail,
        resourcesCompat.getString(R.string.vitruve_peak_velocity_upper_case_short)
    )
    // The when has no else branch, so it must cover every MainVelocityMetric value to compile.
    // Adding a new metric means adding a tooltip string here.
    TooltipCompat.setTooltipText(
        velocityTextViewHistoryDetail,
        when (mainVelocityMetric) {
            MainVelocityMetric.AVERAGE_VELOCITY -> resourcesCompat.getString(R.string.vitruve_mean_velocity_short)
            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> resourcesCompat.getString(
                R.string.vitruve_mean_propulsive_velocity
            )
        }
    )
}
