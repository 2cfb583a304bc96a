/*
 * Sets tooltip texts on the lift-weight label and the mean-velocity section header of a training
 * repetition and set item. Strings are loaded through ResourcesCompat from the context of the
 * binding's root.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import androidx.appcompat.widget.TooltipCompat
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ItemTrainingRepetitionAndSetBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

/**
 * Unlike the header version, this takes no metric, so the velocity header always shows the MPV
 * description.
 */
fun ItemTrainingRepetitionAndSetBinding.setUpTooltips() {
    val resourcesCompat = ResourcesCompat(this.root.context)
    TooltipCompat.setTooltipText(
        liftWeightLabelTextViewTrainingItem,
        resourcesCompat.getString(R.string.vitruve_lift_weight_description)
    )
    TooltipCompat.setTooltipText(
        sectionHeaderMeanVelocityLabelTextViewTrainingItem,
        resourcesCompat.getString(R.string.vitruve_mean_velocity_mpv_description)
    )
}
