/*
 * Shows repetitions as rows with a number, main velocity, power, peak velocity and range of
 * motion. Each value goes through the base adapter's convertAndFormat with exactly two decimals
 * and its unit symbol. setInfo supplies the rows, the velocity metric, the measurement system and
 * a callback, and it must run before the list is bound or tapped. Tapping a row records it as
 * selected and passes that row's main velocity to the callback. The highlight is painted only on
 * bind, so it appears after update() or resetSelectedItem() redraws the list.
 */
package fit.vitruve.vitruve.presentation.views.editEquations

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ItemTrainingRepetitionAndSetBinding
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.presentation.models.VBTCamEquationTest
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveRecyclerAdapter
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal

class EditEquationRepetitionAdapter(
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveRecyclerAdapter<EditEquationRepetitionAdapter.ViewHolder>(localizedUnitConverter) {

    private var repetitions = listOf<EditRepetitionItem>()
    /**
     * Being lateinit, reading this before setInfo throws UninitializedPropertyAccessException in
     * both binding and click handling.
     */
    lateinit var mainVelocityMetric: MainVelocityMetric
    /**
     * Also set only by setInfo; a tap before that throws instead of calling back.
     */
    private lateinit var callback: (BigDecimal) -> Unit
    /**
     * -1 never equals a real adapter position, so no row is highlighted while it holds.
     */
    private var selectedItemPosition: Int = -1

    /**
     * Replaces the data without notifying the RecyclerView, so rows keep their old content until
     * update() is called.
     */
    fun setInfo(
        repetitions: List<EditRepetitionItem>,
        mainVelocityMetric: MainVelocityMetric,
        preferredSystemOfMeasurement: SystemOfMeasurement,
        callback: (BigDecimal) -> Unit
    ) {
        this.repetitions = repetitions
        this.mainVelocityMetric = mainVelocityMetric
        // Assigns the measurement system field inherited from VitruveRecyclerAdapter.
        this.systemOfMeasurement = preferredSystemOfMeasurement
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemTrainingRepetitionAndSetBinding.inflate(inflater, parent, false)
        val view = binding.root
        val viewHolder = ViewHolder(view)
        // The shared item layout carries a section header, which these plain repetition rows hide.
        viewHolder.headerLinearLayout.visibility = View.GONE
        viewHolder.headerSeparatorView.visibility = View.GONE

        binding.rowWithPhaseLinearLayoutTrainingItem.setOnClickListener {
            // The position is read when the click happens, not captured at creation, so a recycled
            // holder reports the row it currently shows. A row that is leaving has no position.
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Only the position is stored here; the gray background shows once the row is rebound.
            selectedItemPosition = viewHolder.bindingAdapterPosition
            val set = repetitions[viewHolder.bindingAdapterPosition]
            val mainVelocity = TrainingUtils.mainVelocity(set, mainVelocityMetric)
            callback(mainVelocity)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val repetition = repetitions[position]

        // Both branches set a color, so a recycled holder never keeps an earlier row's highlight.
        holder.rowWithPhaseLinearLayoutTrainingItem.setBackgroundColor(
            context.getColor(
                if (selectedItemPosition == position) R.color.gray_2 else R.color.white
            )
        )

        // Positions start at zero, so the first row reads "1".
        holder.repetitionNumberTextView.text = (position + 1).toString()

        // Computed with the same metric the click handler uses, so the shown velocity matches what
        // a tap reports.
        val velocity = TrainingUtils.mainVelocity(repetition, mainVelocityMetric)
        holder.velocityTextView.text = convertAndFormat(
            unitWithValue = UnitWithValue.SISpeed(velocity),
            includeSymbol = true,
            maximumFractionDigits = 2,
            minimumFractionDigits = 2
        )

        // Power is derived by TrainingUtils from the main velocity and the row's average velocity.
        holder.powerTextView.text = convertAndFormat(
            unitWithValue = UnitWithValue.SIPower(TrainingUtils.power(velocity, repetition.averageVelocity)),
            includeSymbol = true,
            maximumFractionDigits = 2,
            minimumFractionDigits = 2
        )

        // A null peak velocity shows the no-data string in place of a number.
        holder.peakVelocityTextView.text = repetition.peakVelocity?.let {
            convertAndFormat(
                unitWithValue = UnitWithValue.SISpeed(it),
                includeSymbol = true,
                maximumFractionDigits = 2,
                minimumFractionDigits = 2
            )
        } ?: ResourcesCompat(context).getString(R.string.vitruve_no_data)

        // A null range of motion falls back to the same no-data string.
        holder.rangeOfMotionTextView.text = repetition.rangeOfMotionROMLength?.let {
            convertAndFormat(
                unitWithValue = UnitWithValue.SILength(it),
                includeSymbol = true,
                maximumFractionDigits = 2,
                minimumFractionDigits = 2
            )
        } ?: ResourcesCompat(context).getString(R.string.vitruve_no_data)
    }

    /**
     * Every position from zero to size minus one maps straight to the repetitions list.
     */
    override fun getItemCount(): Int = repetitions.size

    /**
     * Redraws every row; this is also what makes a new selection highlight visible.
     */
    fun update() {
        notifyDataSetChanged()
    }

    /**
     * Clears the stored selection and redraws, so no row stays gray.
     */
    fun resetSelectedItem() {
        selectedItemPosition = -1
        update()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerLinearLayout: LinearLayout =
            view.findViewById(R.id.section_header_linear_layout_training_item)
        val headerSeparatorView: View =
            view.findViewById(R.id.section_header_separator_view_training_item)
        val rowWithPhaseLinearLayoutTrainingItem: LinearLayout =
            view.findViewById(R.id.row_with_phase_linear_layout_training_item)
        val repetitionNumberTextView: TextView =
            view.findViewById(R.id.repetition_number_text_view_training_item)
        val velocityTextView: TextView =
            view.findViewById(R.id.velocity_text_view_training_item)
        val peakVelocityTextView: TextView =
            view.findViewById(R.id.peak_velocity_text_view_training_item)
        val powerTextView: TextView =
            view.findViewById(R.id.power_text_view_training_item)
        val rangeOfMotionTextView: TextView =
            view.findViewById(R.id.rom_text_view_training_item)
    }

    /**
     * Copies four fields from each repetition in order; an empty input gives an empty list and no
     * rows.
     */
    fun convertDataToEditRepetitionItemList(repetitions: List<NewTrainingRepetition>): List<EditRepetitionItem> {
        return repetitions.map {
            EditRepetitionItem(
                peakVelocity = it.peakVelocity,
                rangeOfMotionROMLength = it.rangeOfMotionROMLength,
                averageVelocity = it.averageVelocity,
                meanPropulsiveVelocityMPV = it.meanPropulsiveVelocityMPV
            )
        }
    }

    /**
     * Always yields exactly one row, with both peak and average velocity taken from the test's
     * averageVelocity and no MPV.
     */
    fun convertDataToEditRepetitionItemList(vbtCamEquationTest: VBTCamEquationTest): List<EditRepetitionItem> {
        return listOf(
            EditRepetitionItem(
                peakVelocity = vbtCamEquationTest.averageVelocity,
                rangeOfMotionROMLength = vbtCamEquationTest.rangeOfMotion,
                averageVelocity = vbtCamEquationTest.averageVelocity,
                meanPropulsiveVelocityMPV = null
            )
        )
    }

    /**
     * peakVelocity and rangeOfMotionROMLength may be null and show as no data; averageVelocity is
     * required because power is computed from it.
     */
    data class EditRepetitionItem(
        val peakVelocity: BigDecimal?,
        val rangeOfMotionROMLength: BigDecimal?,
        val averageVelocity: BigDecimal,
        val meanPropulsiveVelocityMPV: BigDecimal?,
    )
}
