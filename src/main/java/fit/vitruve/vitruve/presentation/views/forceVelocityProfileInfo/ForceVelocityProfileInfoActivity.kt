/*
 * Shows a help screen on building a force-velocity profile. In onCreate it sets the bound layout
 * and enables the up arrow, then builds the help text once. Fixed sample weights go through the
 * view model's convertAndFormat and fixed decimals through formatGenericValue. The resulting
 * strings fill the arguments of a string resource, and the result is set on a text view through
 * HtmlCompat.fromHtml.
 */
package fit.vitruve.vitruve.presentation.views.forceVelocityProfileInfo

import android.os.Bundle
import androidx.activity.viewModels
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ActivityForceVelocityProfileInfoBinding
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveActivity
import fit.vitruve.vitruve.presentation.utils.ViewModelFactory
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.HtmlCompat
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal

class ForceVelocityProfileInfoActivity : VitruveActivity() {

    /**
     * Inflated on first access, which is the setContentView call in onCreate; every later access
     * reuses the same binding.
     */
    private val binding by lazy {
        ActivityForceVelocityProfileInfoBinding.inflate(layoutInflater)
    }

    /**
     * The factory lambda runs only when the ViewModel store holds no instance yet, so the injected
     * view model is kept across configuration changes.
     */
    private val forceVelocityProfileInfoViewModel: ForceVelocityProfileInfoViewModel by viewModels {
        ViewModelFactory {
            getInjected<ForceVelocityProfileInfoViewModel>()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setUpUi()
    }

    /**
     * Sends the toolbar up arrow to back handling and returns true to report the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setUpUi() {
        val infoText = ResourcesCompat(this).getString(
            R.string.how_to_create_a_force_velocity_info_text,
            *textArguments()
        )

        binding.infoTextViewForceVelocityProfileInfo.text =
            HtmlCompat.fromHtml(infoText)
    }

    private fun textArguments(): Array<String> {
        // Each result is forced non-null with !!, so a null from convertAndFormat throws while
        // onCreate is still running; the boolean is passed as given, true for all weights but 65.
        val fvArg1 = forceVelocityProfileInfoViewModel.convertAndFormat(
            UnitWithValue.SIWeight(BigDecimal("100")), true
        )!!
        val fvArg2 = forceVelocityProfileInfoViewModel.convertAndFormat(
            UnitWithValue.SIWeight(BigDecimal("60")), true
        )!!
        val fvArg3 = forceVelocityProfileInfoViewModel.convertAndFormat(
            UnitWithValue.SIWeight(BigDecimal("65")), false
        )!!
        val fvArg4 = forceVelocityProfileInfoViewModel.convertAndFormat(
            UnitWithValue.SIWeight(BigDecimal("70")), true
        )!!

        // The array is spread into the getString varargs in this order, the four weight strings
        // first and then the four decimals, so reordering moves values to other argument positions
        // of the text.
        return arrayOf(
            fvArg1,
            fvArg2,
            fvArg3,
            fvArg4,
            forceVelocityProfileInfoViewModel.formatGenericValue(BigDecimal("0.960")),
            forceVelocityProfileInfoViewModel.formatGenericValue(BigDecimal("0.999")),
            forceVelocityProfileInfoViewModel.formatGenericValue(BigDecimal("0.96")),
            forceVelocityProfileInfoViewModel.formatGenericValue(BigDecimal("0.95")),
        )
    }
}
