/*
 * Backs a RecyclerView that flattens the repetitions of several training sets into one row per
 * repetition, with a section header on the first row of each set showing set number, lift weight
 * and mean velocity. Sets are appended with addTrainingSet or trimmed with removeRepetition and
 * removeSet. Each of these rebuilds the flat allRepetitions list through loadAllRepetitions, which
 * also refreshes the eccentric flag and the concentric list used for numbering. setInfo must run
 * before any set is added or row clicked, because mainVelocityMetric and callback are lateinit.
 * Header and row clicks go to the callback as set and repetition indexes.
 */
package fit.vitruve.vitruve.presentation.views.trainingHistoryDetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ItemTrainingRepetitionAndSetBinding
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.training.Repetition
import fit.vitruve.vitruve.domain.models.training.TrainingSet
import fit.vitruve.vitruve.presentation.models.SectionedRecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.TrainingDetailRepetitionItem
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveRecyclerAdapter
import fit.vitruve.vitruve.presentation.utils.extensions.isZeroOrNull
import fit.vitruve.vitruve.presentation.utils.extensions.setUpTooltips
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal

import okhttp3.internal.toImmutableList

class TrainingHistoryDetailAdapter constructor(localizedUnitConverter: LocalizedUnitConverter): VitruveRecyclerAdapter<TrainingHistoryDetailAdapter.ViewHolder>(localizedUnitConverter) {

    // region Properties
    private var exerciseFormula: ExerciseFormula? = null
    private var thresholdOneRepetitionMaximum1RM: BigDecimal? = null
    /**
     * Read only inside the click listeners, so a click before setInfo throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: SectionedRecyclerViewCallback
    // For each trainingSet there is a trainingID
    private val trainingSetsWithTrainingId: MutableList<TrainingSetWithTrainingId> = arrayListOf()
    /**
     * One item per repetition of each set that has a timestamp, in set order and then repetition
     * order; an item's index here is its adapter position.
     */
    private var allRepetitions: List<TrainingDetailRepetitionItem> = emptyList()
    /**
     * Concentric repetitions of allRepetitions across all sets, in list order; a repetition's
     * index here plus one is the number shown when eccentric rows exist.
     */
    private var concentricRepetitionList: List<Repetition> = emptyList()

    /**
     * Starts true and is recomputed only when loadAllRepetitions runs with at least one set; an
     * empty rebuild leaves it as it was.
     */
    private var isThereAnyEccentricRepetition: Boolean = true
    /**
     * When true, onBindViewHolder does not write the power column for rows that have a velocity.
     */
    var isVbtCamTraining: Boolean = false
    /**
     * Also read by loadAllRepetitions to pick the velocity behind each set's mean, so it must be
     * set before the first addTrainingSet.
     */
    lateinit var mainVelocityMetric: MainVelocityMetric
    // endregion

    // region Methods
    fun setInfo(exerciseFormula: ExerciseFormula?, thresholdOneRepetitionMaximum1RM: BigDecimal?, preferredSystemOfMeasurement: SystemOfMeasurement, mainVelocityMetric: MainVelocityMetric, callback: SectionedRecyclerViewCallback) {
        this.exerciseFormula = exerciseFormula
        this.thresholdOneRepetitionMaximum1RM = thresholdOneRepetitionMaximum1RM
        // systemOfMeasurement is not declared here, so it is the VitruveRecyclerAdapter property.
        systemOfMeasurement = preferredSystemOfMeasurement
        this.callback = callback
        this.mainVelocityMetric = mainVelocityMetric
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The binding is used only to attach tooltips and click listeners; ViewHolder finds the
        // same views again by id from its root.
        val viewHolder = ItemTrainingRepetitionAndSetBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        viewHolder.setUpTooltips()
        val holderItem =  ViewHolder(viewHolder.root)

        viewHolder.sectionHeaderLinearLayoutTrainingItem.setOnClickListener {
            // bindingAdapterPosition is read at click time, so the lookup uses the row's current
            // position; getOrNull drops the click on NO_POSITION (-1) or an index past the list.
            val repetitionItem = allRepetitions.getOrNull(holderItem.bindingAdapterPosition) ?: return@setOnClickListener
            callback.onSectionClick(holderItem.bindingAdapterPosition, repetitionItem.setIndex)
        }

        viewHolder.rowWithPhaseLinearLayoutTrainingItem.setOnClickListener {
            val repetitionItem = allRepetitions.getOrNull(holderItem.bindingAdapterPosition) ?: return@setOnClickListener
            // A header click reports only the set, while a row click also reports the repetition's
            // zero-based index within that set.
            callback.onItemClick(holderItem.bindingAdapterPosition, repetitionItem.setIndex, repetitionItem.repetitionIndex)
        }

        return holderItem
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val repetitionItem = allRepetitions[position]
        val repetition = repetitionItem.repetition
        val trainingSetSectionInfo = repetitionItem.trainingSetSectionInfo
        val setIndex = repetitionItem.setIndex
        val repetitionIndex = repetitionItem.repetitionIndex
        val shouldAddHeader = repetitionItem.shouldAddHeader
        // repetitionIndex is zero-based within the set, so the first repetition shows "1".
        val repetitionNumber = (repetitionIndex + 1).toString()

        // With any eccentric row present, concentric rows are numbered by their place among all
        // concentric repetitions, counted across sets, plus a short label. Eccentric rows show
        // only their label. Example: phases C, E, C give "1" with label, label only, then "2" with
        // label.
        if (isThereAnyEccentricRepetition) {
            val phase = repetition.phase
            when (phase) {
                RepetitionPhase.CONCENTRIC -> {
                    val phaseConcatenated = context.getString(R.string.vitruve_concentric_repetition_short)

                    // == calls equals, so if two repetitions compare equal, both rows show the
                    // number of the first one.
                    val phaseIndex = concentricRepetitionList.firstOrNull { it == repetition }
                    val phaseListIndex = concentricRepetitionList.indexOf(phaseIndex).plus(1)
                    val phaseNumber = phaseListIndex.toString()

                    holder.repetitionNumberTextView.text = context.getString(R.string.vitruve_item_number_with_phase, phaseNumber, phaseConcatenated)
                }
                RepetitionPhase.ECCENTRIC -> {
                    val phaseConcatenated = context.getString(R.string.vitruve_eccentric_repetition_short)
                    holder.repetitionNumberTextView.text = phaseConcatenated
                }
                else -> {}
            }
        } else {
            holder.repetitionNumberTextView.text = repetitionNumber
        }

        // shouldAddHeader is true only for a set's first repetition. The else branch hides the
        // header so a recycled row does not keep one.
        if (shouldAddHeader) {
            val setNumber = (setIndex + 1).toString()
            holder.headerSetTextView.text = setNumber

            holder.headerLinearLayout.visibility = View.VISIBLE
            holder.headerSeparatorView.visibility = View.VISIBLE

            holder.headerWeightTextView.text = convertAndFormat(UnitWithValue.SIWeight(trainingSetSectionInfo.liftWeight), true, maximumFractionDigits = 2)
            // meanVelocity is null when the set's mean was zero or null, because
            // loadAllRepetitions drops it with takeIf.
            if (trainingSetSectionInfo.meanVelocity != null) {
                holder.headerMeanVelocityTextView.text = convertAndFormat(UnitWithValue.SISpeed(trainingSetSectionInfo.meanVelocity), true, maximumFractionDigits = 2)
            } else {
                holder.headerMeanVelocityTextView.setText(R.string.vitruve_no_data)
            }

            val resourcesCompat = ResourcesCompat(context)
            // The when covers both metrics, so the label's tooltip names whichever velocity the
            // header mean uses.
            val velocityDisplayed = when (mainVelocityMetric) {
                MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> resourcesCompat.getString(R.string.vitruve_mean_velocity_mpv_description)
                MainVelocityMetric.AVERAGE_VELOCITY -> resourcesCompat.getString(R.string.vitruve_mean_velocity_mv_description)
            }
           TooltipCompat.setTooltipText(holder.headerMeanVelocityLabelTextView,velocityDisplayed)
        } else {
            holder.headerLinearLayout.visibility = View.GONE
            holder.headerSeparatorView.visibility = View.GONE
        }

        // The row velocity is chosen by the same metric as the header mean.
        val velocity = TrainingUtils.mainVelocity(repetition,mainVelocityMetric)

        if (velocity != null) {
            holder.velocityTextView.text = convertAndFormat(UnitWithValue.SISpeed(velocity), true, 2, 2)

            if (!isVbtCamTraining) {
                // Power comes from this row's velocity and the set's lift weight, shared by every
                // row of the set.
                holder.powerTextView.text = convertAndFormat(UnitWithValue.SIPower(TrainingUtils.power(velocity, trainingSetSectionInfo.liftWeight)), true, 2, 2)
            }
        } else {
            holder.velocityTextView.setText(R.string.vitruve_no_data)
            // Without a velocity, power shows no data even for VBT camera trainings.
            holder.powerTextView.setText(R.string.vitruve_no_data)
        }

        val peakVelocity = repetition.peakVelocity
        if (peakVelocity != null) {
            val peakVelocityConverted = UnitWithValue.SISpeed(peakVelocity)
            holder.peakVelocityTextView.text = convertAndFormat(peakVelocityConverted, true, 2, 2)
        } else {
            holder.peakVelocityTextView.setText(R.string.vitruve_no_data)
        }

        val rom = repetition.rangeOfMotionROMLength
        if (rom != null) {
            holder.rangeOfMotionTextView.text = convertAndFormat(UnitWithValue.SILength(rom), true, 2, 2)
        } else {
            holder.rangeOfMotionTextView.setText(R.string.vitruve_no_data)
        }
    }

    override fun getItemCount(): Int {
        return allRepetitions.size
    }

    fun addTrainingSet(trainingId: String, set: TrainingSet) {
        // The count is taken before the rebuild, so the inserted range starts at the old end,
        // where the new set's rows land.
        val previousItemCount = itemCount
        trainingSetsWithTrainingId.add(TrainingSetWithTrainingId(trainingId, set))
        loadAllRepetitions()
        // A set adds a row for each repetition at the end, or none when it has no timestamp.
        notifyItemRangeInserted(previousItemCount, itemCount - previousItemCount)
    }

    /**
     * Indexes the flat row list, unlike the two-argument overload, which indexes a set's own
     * repetitions.
     */
    fun repetition(position: Int) = allRepetitions[position].repetition

    /**
     * index is the set's position in insertion order, the same value carried as setIndex on its
     * rows.
     */
    fun trainingSet(index: Int) = trainingSetsWithTrainingId[index]
    /**
     * Rebuilds every row from scratch on each add or remove, so row data always matches the
     * current sets.
     */
    private fun loadAllRepetitions() {
        if (trainingSetsWithTrainingId.isEmpty()) {
            allRepetitions = emptyList()
        } else {
            val allRepetitionsMutableList = mutableListOf<TrainingDetailRepetitionItem>()

            trainingSetsWithTrainingId.forEachIndexed { index, element ->
                val avg = TrainingUtils.meanVelocityOfSavedRepetitions(element.trainingSet.repetitions,mainVelocityMetric).takeIf { !it.isZeroOrNull() }
                // One section info per set, shared by all of its rows.
                val trainingSetSectionInfo = TrainingDetailRepetitionItem.TrainingSetSectionInfo(element.trainingSet.liftWeight, element.trainingSet.fatigue, avg)

                // i == 0 marks the row that carries the set header.
                element.trainingSet.repetitions.forEachIndexed { i, repetition ->
                    element.trainingSet.timestamp?.let {
                        // A set with a null timestamp adds no rows but still uses a set index.
                        // Example: sets A, B (no timestamp), C give rows with setIndex 0 and 2,
                        // and C's header reads "3".
                        allRepetitionsMutableList.add(TrainingDetailRepetitionItem(trainingSetSectionInfo, repetition, i == 0, i, index))
                    }
                }
            }

            allRepetitions = allRepetitionsMutableList.toImmutableList()
            // Recomputed across every row, so one eccentric repetition anywhere switches all rows
            // to phase numbering.
            isThereAnyEccentricRepetition = allRepetitions.any { it.repetition.phase == RepetitionPhase.ECCENTRIC }

            // Must run after allRepetitions is reassigned, since it reads that list.
            updateConcentricRepetitionList()
        }
    }


    fun repetition(setIndex: Int,repetitionIndex: Int): Repetition {
        // Reads the set's own repetition list, so it also reaches repetitions of sets without a
        // timestamp, which have no row.
        return trainingSetsWithTrainingId[setIndex].trainingSet.repetitions[repetitionIndex]
    }

    fun highestOneRepetitionMaximum(): BigDecimal? {
        // Null when TrainingUtils finds no repetition among the current rows.
        return highestOneRepetitionMaximumRepetition()?.oneRepetitionMaximum1RMWeight
    }

    fun removeRepetition(setIndex: Int, repetitionIndex: Int) {
        val trainingSetWithTrainingId = trainingSetsWithTrainingId[setIndex]
        // Removing the last repetition leaves an empty list, and then the whole set is removed
        // instead.
        val newRepetitions = trainingSetWithTrainingId.trainingSet.repetitions.filterIndexed { index, _ -> index != repetitionIndex }
        if (newRepetitions.isEmpty()) {
            removeSet(setIndex)
        } else {
            // TrainingSet is replaced with a copy rather than changed in place; the holder's var
            // field takes the new instance.
            trainingSetWithTrainingId.trainingSet = trainingSetWithTrainingId.trainingSet.copy(repetitions = newRepetitions)
            trainingSetsWithTrainingId[setIndex].trainingSet = trainingSetWithTrainingId.trainingSet
            loadAllRepetitions()
        }
    }

    fun removeSet(setIndex: Int) {
        // removeAt shifts every later set down one index, so the setIndex of their rows changes
        // after the rebuild.
        trainingSetsWithTrainingId.removeAt(setIndex)
        loadAllRepetitions()
    }

    fun numberOfSets(): Int {
        return trainingSetsWithTrainingId.size
    }

    fun trainingSetWithTrainingId(): List<TrainingSetWithTrainingId> {
        // Returns the backing mutable list itself, so callers see later adds and removes.
        return trainingSetsWithTrainingId
    }

    /**
     * True only when rows exist, at least one is eccentric and none is concentric. All-eccentric
     * rows give true; no rows or any concentric row give false.
     */
    fun onlyHasEccentricRepetitions() = if (allRepetitions.isEmpty()) {
        false
    } else {
        if (isThereAnyEccentricRepetition) {
            allRepetitions.none { it.repetition.phase == RepetitionPhase.CONCENTRIC }
        } else {
            false
        }
    }

    // endregion

    // region Private

    private fun highestOneRepetitionMaximumRepetition(): Repetition? {
        // Searches the flat rows, so repetitions of sets without a timestamp are not considered.
        return TrainingUtils.highestOneRepMaxSavedConcentricRepetition(allRepetitions)
    }

    private fun updateConcentricRepetitionList() {
        concentricRepetitionList = allRepetitions.map { it.repetition }.filter { it.phase == RepetitionPhase.CONCENTRIC }
    }

    // endregion

    // region ViewHolder
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Header views are shown or hidden per row in onBindViewHolder; the other views are filled
         * on every bind.
         */
        val headerLinearLayout: LinearLayout = view.findViewById(R.id.section_header_linear_layout_training_item)
        val headerSetTextView: TextView = view.findViewById(R.id.section_header_set_number_text_view_training_item)
        val headerWeightTextView: TextView = view.findViewById(R.id.section_header_weight_text_view_training_item)
        val headerMeanVelocityLabelTextView: TextView = view.findViewById(R.id.section_header_mean_velocity_label_text_view_training_item)
        val headerMeanVelocityTextView: TextView = view.findViewById(R.id.section_header_mean_velocity_text_view_training_item)
        val headerSeparatorView: View = view.findViewById(R.id.section_header_separator_view_training_item)

        val repetitionNumberTextView: TextView = view.findViewById(R.id.repetition_number_text_view_training_item)

        val velocityTextView: TextView = view.findViewById(R.id.velocity_text_view_training_item)
        val peakVelocityTextView: TextView = view.findViewById(R.id.peak_velocity_text_view_training_item)
        val powerTextView: TextView = view.findViewById(R.id.power_text_view_training_item)

        val rangeOfMotionTextView: TextView = view.findViewById(R.id.rom_text_view_training_item)
    }
    // endregion

    // region Auxiliary class
    data class TrainingSetWithTrainingId(val trainingId: String, var trainingSet: TrainingSet)
    // endregion
}
