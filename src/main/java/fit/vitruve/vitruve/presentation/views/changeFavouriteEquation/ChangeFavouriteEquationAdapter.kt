/*
 * submitList replaces the formulas and moves the selection to the first favourite. A row click
 * stores the clicked position, redraws every row so the grey highlight moves, and reports the
 * position through the callback. The owning screen reads the final choice with selectedItem. Each
 * bind draws a row's chart with the extension functions, using the chart mode and system of
 * measurement given to setInfo.
 */
package fit.vitruve.vitruve.presentation.views.changeFavouriteEquation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.presentation.models.ExerciseLineChartMode
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.VitruveRecyclerAdapter
import fit.vitruve.vitruve.presentation.utils.extensions.setUpVitruveEquationStyle
import fit.vitruve.vitruve.presentation.utils.extensions.setUpVitruveEquationStyleData
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter

/**
 * One row per formula of the exercise: its name, r² and chart. A click selects the row; the
 * selection starts on the favourite formula. setInfo must run before any row is bound or clicked.
 */
class ChangeFavouriteEquationAdapter(
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveRecyclerAdapter<ChangeFavouriteEquationAdapter.ViewHolder>(localizedUnitConverter) {

    /**
     * Empty until submitList, so the adapter shows no rows before then.
     */
    private var formulas = listOf<ExerciseFormula>()
    /**
     * Reading callback or exerciseLineChartMode before setInfo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: RecyclerViewCallback
    lateinit var exerciseLineChartMode: ExerciseLineChartMode

    /**
     * -1 while no formula is selected.
     */
    private var selectedItemPosition: Int = -1

    fun setInfo(
        callback: RecyclerViewCallback,
        exerciseLineChartMode: ExerciseLineChartMode,
        preferredSystemOfMeasurement: SystemOfMeasurement
    ) {
        this.callback = callback
        this.exerciseLineChartMode = exerciseLineChartMode
        // systemOfMeasurement belongs to VitruveRecyclerAdapter.
        this.systemOfMeasurement = preferredSystemOfMeasurement
    }

    fun submitList(formulas: List<ExerciseFormula>) {
        this.formulas = formulas
        // indexOfFirst gives -1 for an empty list or one with no favourite; when several formulas
        // are favourites, the first one is selected.
        selectedItemPosition = formulas.indexOfFirst { it.isFavourite }
        notifyDataSetChanged()
    }

    /**
     * May be -1, which the caller has to treat as no choice.
     */
    fun selectedItem(): Int = selectedItemPosition

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_change_favourite_equation, parent, false)
        val viewHolder = ViewHolder(view)
        view.setOnClickListener {
            // The position is read at click time, relative to this adapter inside the ConcatAdapter.
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            selectedItemPosition = viewHolder.bindingAdapterPosition
            // A full refresh so the row that was selected before loses its grey background.
            notifyDataSetChanged()
            callback.onItemClick(selectedItemPosition)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val formula = formulas[position]

        // Highlighted rows use gray_2; every other row is reset to white, because recycled views
        // keep their old colour.
        holder.itemView.setBackgroundColor(
            context.getColor(if (selectedItemPosition == position) R.color.gray_2 else R.color.white)
        )
        holder.nameTextView.text = formula.name
        // A null r2 shows the no-data string instead of a number.
        holder.r2TextView.text = formula.r2?.let { formatGenericValue(it, maximumFractionDigits = 3) }
            ?: ResourcesCompat(context).getString(R.string.vitruve_no_data)

        // Both chart calls run on every bind because a recycled row's chart still shows the
        // formula it last displayed.
        holder.lineChart.setUpVitruveEquationStyle(exerciseLineChartMode)
        holder.lineChart.setUpVitruveEquationStyleData(exerciseLineChartMode, systemOfMeasurement, formula)
    }

    override fun getItemCount(): Int = formulas.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.name_text_view_change_favourite_equation)
        val r2TextView: TextView = view.findViewById(R.id.r2_text_view_change_favourite_equation)
        val lineChart: LineChart = view.findViewById(R.id.line_chart_change_favourite_equation)
    }
}
