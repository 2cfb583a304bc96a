/*
 * Shows a training summary in a RecyclerView, one row per repetition, with a set header on the
 * first row of each set. The adapter keeps the training sets as its source data and derives from
 * them a flat list of row items. Every edit method swaps in a changed copy of a set, or removes
 * one, and then rebuilds that flat list, so adapter positions always index the flat list. Where an
 * edit changes velocity or weight, the one-repetition maximum is recalculated with the exercise
 * formula and threshold given to setInfo. setInfo must run before rows are bound or sets are
 * loaded, because the velocity metric and the callback are lateinit.
 */
package fit.vitruve.vitruve.presentation.views.trainingSummary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.RepetitionPhase
import fit.vitruve.vitruve.data.models.training.newTraining.MainVelocityMetric
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ItemTrainingRepetitionAndSetTrainingSummaryBinding
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.domain.models.training.NewTrainingRepetition
import fit.vitruve.vitruve.domain.models.training.NewTrainingSet
import fit.vitruve.vitruve.presentation.models.SectionedRecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.TrainingSummaryRepetitionItem
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveRecyclerAdapter
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue

import java.math.BigDecimal

import okhttp3.internal.toImmutableList

/**
 * Formatting goes through convertAndFormat, which is inherited. Every value passed to it is
 * wrapped as an SI unit, so conversion to the user's system of measurement happens there.
 */
class TrainingSummaryAdapter(
    localizedUnitConverter: LocalizedUnitConverter
) : VitruveRecyclerAdapter<TrainingSummaryAdapter.ViewHolder>(localizedUnitConverter) {
    /**
     * The source data. Mutation methods change this list and then call loadAllRepetitions;
     * allRepetitions is never edited directly.
     */
    private val trainingSets: MutableList<NewTrainingSet> = mutableListOf()
    /**
     * One entry per repetition across all sets, in set order. Its indexes are the adapter
     * positions used by onBindViewHolder, getItemCount and the click listeners.
     */
    private var allRepetitions = listOf<TrainingSummaryRepetitionItem>()
    /**
     * When null, each 1RM recalculation in the edit methods yields null instead of a value.
     */
    private var exerciseFormula: ExerciseFormula? = null
    /**
     * Velocity threshold passed to every 1RM recalculation. Changing it later leaves existing 1RM
     * values as they are.
     */
    private var thresholdOneRepetitionMaximum1RM: BigDecimal? = null
    /**
     * Chooses whether mean propulsive velocity or average velocity is used for row velocity,
     * power, set mean velocity, 1RM recalculation and the header tooltip.
     */
    private lateinit var mainVelocityMetric: MainVelocityMetric
    /**
     * When true, rows show their phase label and concentric rows are numbered by their stored
     * itemIndex.
     */
    private var showEccentricRepetitions = false

    private lateinit var callback: SectionedRecyclerViewCallback

    /**
     * Must run before any binding or set loading. Reading mainVelocityMetric or callback before
     * then throws UninitializedPropertyAccessException.
     */
    fun setInfo(
        exerciseFormula: ExerciseFormula?,
        thresholdOneRepetitionMaximum1RM: BigDecimal?,
        preferredSystemOfMeasurement: SystemOfMeasurement,
        showEccentricRepetitions: Boolean,
        mainVelocityMetric: MainVelocityMetric,
        callback: SectionedRecyclerViewCallback
    ) {
        this.exerciseFormula = exerciseFormula
        this.thresholdOneRepetitionMaximum1RM = thresholdOneRepetitionMaximum1RM
        // Stored on the inherited property rather than a field of this class.
        this.systemOfMeasurement = preferredSystemOfMeasurement
        this.callback = callback
        this.showEccentricRepetitions = showEccentricRepetitions
        this.mainVelocityMetric = mainVelocityMetric
    }

    /**
     * Every position reports the same view type, so every row uses the single layout inflated in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    /**
     * Caches every view a row touches, so binding does no lookups. Header and repetition views
     * live in the same item layout; the header part is hidden on rows that are not first in their
     * set.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerLinearLayout: LinearLayout = view.findViewById(R.id.section_header_linear_layout_training_item)
        val headerSetTextView: TextView = view.findViewById(R.id.section_header_set_number_text_view_training_item)
        val headerWeightTextView: TextView = view.findViewById(R.id.section_header_weight_text_view_training_item)
        val headerMeanVelocityLabelTextView: TextView = view.findViewById(R.id.section_header_mean_velocity_label_text_view_training_item)
        val headerMeanVelocityTextView: TextView = view.findViewById(R.id.section_header_mean_velocity_text_view_training_item)

        val parentLayout: ConstraintLayout = view.findViewById(R.id.parent_layout)
        val repetitionNumberTextView: TextView = view.findViewById(R.id.repetition_number_text_view_training_item)
        val velocityTextView: TextView = view.findViewById(R.id.velocity_text_view_training_item)
        val peakVelocityTextView: TextView = view.findViewById(R.id.peak_velocity_text_view_training_item)
        val powerTextView: TextView = view.findViewById(R.id.power_text_view_training_item)
        val rangeOfMotionTextView: TextView = view.findViewById(R.id.rom_text_view_training_item)
        val oneRepetitionMaximumTextView: TextView = view.findViewById(R.id.one_repetition_maximum_text_view_training_item)
        val repetitionPhaseTextView: TextView = view.findViewById(R.id.repetition_phase_text_view_training_item)
    }

    /**
     * Listeners are attached once per holder. Each reads bindingAdapterPosition at click time, so
     * a recycled holder reports its current row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemTrainingRepetitionAndSetTrainingSummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding.root).apply {
            binding.sectionHeaderLinearLayoutTrainingItem.setOnClickListener {
                // getOrNull returns null for NO_POSITION (-1) or a position beyond the current
                // list, so a click during a layout change is ignored.
                val data = allRepetitions.getOrNull(this.bindingAdapterPosition) ?: return@setOnClickListener
                callback.onSectionClick(this.bindingAdapterPosition, data.setIndex)
            }
            binding.sectionHeaderLinearLayoutTrainingItem.setOnLongClickListener {
                // Returning false when there is no data leaves the long click unconsumed.
                val data = allRepetitions.getOrNull(this.bindingAdapterPosition) ?: return@setOnLongClickListener false
                callback.onSectionLongClick(this.bindingAdapterPosition, data.setIndex)
                true
            }
            binding.rowWithPhaseLinearLayoutTrainingItem.setOnLongClickListener {
                val data = allRepetitions.getOrNull(this.bindingAdapterPosition) ?: return@setOnLongClickListener false
                callback.onItemLongClick(this.bindingAdapterPosition, data.setIndex, data.repetitionIndex)
                true
            }
            binding.rowWithPhaseLinearLayoutTrainingItem.setOnClickListener {
                val data = allRepetitions.getOrNull(this.bindingAdapterPosition) ?: return@setOnClickListener
                callback.onItemClick(this.bindingAdapterPosition, data.setIndex, data.repetitionIndex)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context
        val item = allRepetitions[position]
        val repetition = item.repetition
        val trainingSetSectionInfo = item.trainingSetSectionInfo

        // The constraints are cloned from the current layout, edited, then applied back. Because
        // holders are recycled, a row may still carry the stacked layout from an earlier bind.
        with(ConstraintSet()) {
            clone(holder.parentLayout)
            // Stacked layout: the values flow starts at the repetition number's start, sits below
            // it and reaches the parent's bottom, leaving room for the phase label.
            if (showEccentricRepetitions) {
                connect(
                    R.id.values_flow_training_item,
                    ConstraintSet.START,
                    R.id.repetition_number_text_view_training_item,
                    ConstraintSet.START,
                    0
                )
                connect(
                    R.id.values_flow_training_item,
                    ConstraintSet.TOP,
                    R.id.repetition_number_text_view_training_item,
                    ConstraintSet.BOTTOM,
                    0
                )
                connect(
                    R.id.values_flow_training_item,
                    ConstraintSet.BOTTOM,
                    R.id.parent_layout,
                    ConstraintSet.BOTTOM,
                    0
                )
                when (repetition.phase) {
                    RepetitionPhase.CONCENTRIC ->
                        holder.repetitionPhaseTextView.setText(R.string.vitruve_concentric_repetition)
                    RepetitionPhase.ECCENTRIC ->
                        holder.repetitionPhaseTextView.setText(R.string.vitruve_eccentric_repetition)
                    else -> {}
                }
                holder.repetitionPhaseTextView.visibility = View.VISIBLE
            } else {
                // A visible phase label means this holder was last bound in stacked layout. The
                // flow is then reattached beside the number, with start to end and top and bottom
                // aligned to it. Otherwise the cloned constraints are already side by side.
                if (holder.repetitionPhaseTextView.visibility == View.VISIBLE) {
                    this.connect(
                        R.id.values_flow_training_item,
                        ConstraintSet.START,
                        R.id.repetition_number_text_view_training_item,
                        ConstraintSet.END,
                        0
                    )
                    this.connect(
                        R.id.values_flow_training_item,
                        ConstraintSet.TOP,
                        R.id.repetition_number_text_view_training_item,
                        ConstraintSet.TOP,
                        0
                    )
                    this.connect(
                        R.id.values_flow_training_item,
                        ConstraintSet.BOTTOM,
                        R.id.repetition_number_text_view_training_item,
                        ConstraintSet.BOTTOM,
                        0
                    )
                }
                holder.repetitionPhaseTextView.visibility = View.GONE
            }
            applyTo(holder.parentLayout)
        }

        // Header
        if (item.shouldAddHeader) {
            // The first repetition of each set has its itemIndex set to 1 on the model object
            // itself, not only on the row.
            repetition.itemIndex = 1
            // setIndex is zero-based; the header shows it one-based, so set 0 reads "1".
            holder.headerSetTextView.text = (item.setIndex + 1).toString()
            holder.headerLinearLayout.visibility = View.VISIBLE
            holder.headerWeightTextView.text = convertAndFormat(
                UnitWithValue.SIWeight(trainingSetSectionInfo.liftWeight),
                includeSymbol = true,
                maximumFractionDigits = 2,
                minimumFractionDigits = 2
            )
            holder.headerMeanVelocityTextView.text = convertAndFormat(
                UnitWithValue.SISpeed(trainingSetSectionInfo.meanVelocity),
                includeSymbol = true,
                maximumFractionDigits = 2,
                minimumFractionDigits = 2
            )
            // The tooltip on the mean-velocity label explains whichever metric is active. The when
            // covers both enum values, so it needs no else branch.
            TooltipCompat.setTooltipText(
                holder.headerMeanVelocityLabelTextView,
                ResourcesCompat(context).getString(
                    when (mainVelocityMetric) {
                        MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY ->
                            R.string.vitruve_mean_velocity_mpv_description
                        MainVelocityMetric.AVERAGE_VELOCITY ->
                            R.string.vitruve_mean_velocity_mv_description
                    }
                )
            )
        } else {
            holder.headerLinearLayout.visibility = View.GONE
        }

        // Without phases, the number is the position within the set plus one: repetitionIndex 2
        // shows as 3. With phases, concentric rows show their stored itemIndex, and eccentric rows
        // hide the number. INVISIBLE keeps the number's space, so the values still line up.
        if (!showEccentricRepetitions) {
            holder.repetitionNumberTextView.visibility = View.VISIBLE
            holder.repetitionNumberTextView.text = context.getString(
                R.string.vitruve_item_number,
                (item.repetitionIndex + 1).toString()
            )
        } else if (repetition.phase == RepetitionPhase.CONCENTRIC) {
            holder.repetitionNumberTextView.visibility = View.VISIBLE
            holder.repetitionNumberTextView.text = context.getString(
                R.string.vitruve_item_number,
                repetition.itemIndex.toString()
            )
        } else {
            holder.repetitionNumberTextView.visibility = View.INVISIBLE
        }

        // Velocity
        holder.velocityTextView.text = convertAndFormat(
            UnitWithValue.SISpeed(TrainingUtils.mainVelocity(repetition, mainVelocityMetric)),
            includeSymbol = true,
            maximumFractionDigits = 2,
            minimumFractionDigits = 2
        )

        // Peak Velocity
        holder.peakVelocityTextView.text = convertAndFormat(
            UnitWithValue.SISpeed(repetition.peakVelocity),
            includeSymbol = true,
            maximumFractionDigits = 2,
            minimumFractionDigits = 2
        )

        // Range of Motion
        holder.rangeOfMotionTextView.text = convertAndFormat(
            UnitWithValue.SILength(repetition.rangeOfMotionROMLength),
            includeSymbol = true,
            maximumFractionDigits = 2,
            minimumFractionDigits = 2
        )

        // Power
        val power = TrainingUtils.power(
            TrainingUtils.mainVelocity(repetition, mainVelocityMetric),
            trainingSetSectionInfo.liftWeight
        )

        holder.powerTextView.text = convertAndFormat(
            UnitWithValue.SIPower(power),
            includeSymbol = true,
            maximumFractionDigits = 2,
            minimumFractionDigits = 2
        )

        // One RepMax
        holder.oneRepetitionMaximumTextView.text = repetition.oneRepetitionMaximum1RMWeight
            ?.let {
                    convertAndFormat(
                        UnitWithValue.SIWeight(it),
                        includeSymbol = true,
                        maximumFractionDigits = 2,
                        minimumFractionDigits = 2
                    )
            } ?: ResourcesCompat(context).getString(R.string.vitruve_no_data)
    }

    override fun getItemCount(): Int {
        return this.allRepetitions.size
    }

    /**
     * Appends to the end, so existing positions are unchanged and the new set's rows follow them.
     */
    fun addTrainingSet(set: NewTrainingSet) {
        this.trainingSets.add(set)
        this.loadAllRepetitions()
    }

    fun replaceTrainingSets(sets: List<NewTrainingSet>) {
        this.trainingSets.clear()
        this.trainingSets.addAll(sets)
        this.loadAllRepetitions()
    }

    /**
     * Indexed by adapter position, not by set and repetition index.
     */
    fun repetition(position: Int): NewTrainingRepetition {
        return this.allRepetitions[position].repetition
    }

    /**
     * Returns the adapter position of the first row whose 1RM is null, scanning in display order,
     * or -1 when every row has one.
     */
    fun firstNullOneRepetitionMaximumRepetitionIndex(): Int {
        allRepetitions.forEachIndexed { index, repetition ->
            if (repetition.repetition.oneRepetitionMaximum1RMWeight == null) { return index }
        }
        return -1
    }

    /**
     * Indexes trainingSets directly and throws IndexOutOfBoundsException for a bad index.
     */
    fun trainingSet(index: Int): NewTrainingSet {
        return this.trainingSets[index]
    }

    fun repetition(setIndex: Int, repetitionIndex: Int): NewTrainingRepetition {
        return this.trainingSets[setIndex].repetitions[repetitionIndex]
    }

    /**
     * nextConcentricNumber is only used when the removed repetition is concentric. Concentric
     * repetitions numbered above it are decremented in place. Example: with concentric itemIndex 1
     * to 5 and nextConcentricNumber 3, numbers 4 and 5 become 3 and 4.
     */
    fun removeRepetition(setIndex: Int, repetitionIndex: Int, nextConcentricNumber: Int? = null) {
        val trainingSet = this.trainingSets[setIndex]

        // filterIndexed keeps the same repetition objects, so the in-place itemIndex changes below
        // are seen by the kept list too.
        val updatedRepetitions = trainingSet.repetitions.filterIndexed { index, _ ->
            index != repetitionIndex
        }

        // The phase is read from the unchanged set, before the set is replaced below.
        if (
            this.trainingSets[setIndex].repetitions[repetitionIndex].phase == RepetitionPhase.CONCENTRIC &&
            nextConcentricNumber != null
        ) {
            val shiftedItems = trainingSet.repetitions.filter { repetition ->
                val repetitionNumber = repetition.itemIndex
                repetitionNumber != null &&
                    repetitionNumber > nextConcentricNumber &&
                    repetition.phase == RepetitionPhase.CONCENTRIC
            }

            shiftedItems.forEach { shiftedItem ->
                shiftedItem.itemIndex = shiftedItem.itemIndex?.dec()
            }
        }

        // Removing a set's last repetition removes the whole set, which shifts the set indexes of
        // every later set down by one.
        if (updatedRepetitions.isEmpty()) {
            this.removeSet(setIndex)
        } else {
            this.trainingSets[setIndex] = trainingSet.copy(
                repetitions = updatedRepetitions
            )
            this.loadAllRepetitions()
        }
    }

    /**
     * The new velocity goes into the field that matches mainVelocityMetric:
     * meanPropulsiveVelocityMPV or averageVelocity. The 1RM is recalculated from that velocity and
     * the set's current lift weight, or becomes null when there is no exercise formula.
     */
    fun changeRepetitionMeanPropulsiveVelocity(
        setIndex: Int,
        repetitionIndex: Int,
        newVelocity: BigDecimal
    ) {
        val trainingSet = this.trainingSets[setIndex]
        val updatedRepetitions = trainingSet.repetitions.toMutableList()

        val originalRepetition = trainingSet.repetitions[repetitionIndex]
        val updatedRepetition = when(mainVelocityMetric) {
            MainVelocityMetric.MEAN_PROPULSIVE_VELOCITY -> originalRepetition.copy(
                oneRepetitionMaximum1RMWeight = exerciseFormula?.let {
                    TrainingUtils.calculateOneRepMaxConsideringVelocityLimits(
                        velocity = newVelocity,
                        liftWeightInKilograms = trainingSet(index = setIndex).liftWeight,
                        exerciseFormula = it,
                        velocityThresholdOneRepMax = thresholdOneRepetitionMaximum1RM
                    )
                },
                meanPropulsiveVelocityMPV = newVelocity
            )
            MainVelocityMetric.AVERAGE_VELOCITY -> originalRepetition.copy(
                oneRepetitionMaximum1RMWeight = exerciseFormula?.let {
                    TrainingUtils.calculateOneRepMaxConsideringVelocityLimits(
                        velocity = newVelocity,
                        liftWeightInKilograms = trainingSet(index = setIndex).liftWeight,
                        exerciseFormula = it,
                        velocityThresholdOneRepMax = thresholdOneRepetitionMaximum1RM
                    )
                },
                averageVelocity = newVelocity
            )
        }

        // Only this index is replaced; the other repetitions keep their objects.
        updatedRepetitions[repetitionIndex] = updatedRepetition

        val updatedTrainingSet = trainingSet.copy(
            repetitions = updatedRepetitions
        )

        this.trainingSets[setIndex] = updatedTrainingSet
        this.loadAllRepetitions()
    }

    /**
     * The set's lift weight changes, but repetition velocities stay the same.
     */
    fun changeTrainingSetLiftWeight(setIndex: Int, newLiftWeightInKilograms: BigDecimal) {
        val trainingSet = this.trainingSets[setIndex]

        // Every repetition's 1RM is recomputed from its velocity for the main velocity metric and
        // the new weight. With no formula, each 1RM is cleared.
        val updatedRepetitions = trainingSet.repetitions.map {
            it.copy(
                oneRepetitionMaximum1RMWeight = exerciseFormula?.let { formula ->
                    TrainingUtils.calculateOneRepMaxConsideringVelocityLimits(
                        velocity = TrainingUtils.mainVelocity(it, mainVelocityMetric),
                        liftWeightInKilograms = newLiftWeightInKilograms,
                        exerciseFormula = formula,
                        velocityThresholdOneRepMax = thresholdOneRepetitionMaximum1RM
                    )
                }
            )
        }

        val updatedTrainingSet = trainingSet.copy(
            liftWeight = newLiftWeightInKilograms,
            repetitions = updatedRepetitions
        )

        this.trainingSets[setIndex] = updatedTrainingSet
        this.loadAllRepetitions()
    }

    /**
     * Rebuilds the flat list, so setIndex values and adapter positions of all later rows shift.
     */
    fun removeSet(setIndex: Int) {
        this.trainingSets.removeAt(setIndex)
        this.loadAllRepetitions()
    }

    /**
     * Null when no concentric repetition qualifies under TrainingUtils.
     */
    fun highestOneRepetitionMaximum(): BigDecimal? {
        return highestOneRepetitionMaximumRepetition()?.oneRepetitionMaximum1RMWeight
    }

    /**
     * Computed from the flat list with the active metric, so the result follows the current sets
     * and metric.
     */
    fun highestVelocity(): BigDecimal? {
        return TrainingUtils.highestVelocityFromConcentricReps(this.allRepetitions, mainVelocityMetric)
    }

    /**
     * Null when no exercise formula is set; otherwise it is computed over all current repetitions.
     */
    fun trainingIntensityPercent() = this.exerciseFormula?.let {
        TrainingUtils.trainingIntensityPercent(
            formula = it,
            allRepetitions = this.allRepetitions,
            mainVelocityMetric = mainVelocityMetric
        )
    }

    /**
     * Only stores the flag; rows change layout the next time they are bound.
     */
    fun setShowEccentricRepetitions(showEccentricRepetitions: Boolean) {
        this.showEccentricRepetitions = showEccentricRepetitions
    }

    /**
     * Keeps only concentric repetitions in each set, and drops sets left with none. Example: sets
     * [C, E, C] and [E] become the single set [C, C], so later set indexes shift.
     */
    fun removeEccentricRepetitions() {
        val hasEccentricRepetitions = this.allRepetitions.any { it.repetition.phase == RepetitionPhase.ECCENTRIC }
        // When there are no eccentric rows, the sets are left untouched and the list is not
        // rebuilt.
        if (!hasEccentricRepetitions) { return }

        val mutableTrainingSets = mutableListOf<NewTrainingSet>()

        this.trainingSets.forEach { trainingSet ->
            val concentricRepetitions = trainingSet.repetitions.filter {
                it.phase == RepetitionPhase.CONCENTRIC
            }

            if (concentricRepetitions.isEmpty()) { return@forEach }

            mutableTrainingSets.add(trainingSet.copy(
                repetitions = concentricRepetitions
            ))
        }

        this.trainingSets.clear()
        this.trainingSets.addAll(mutableTrainingSets)
        this.loadAllRepetitions()
    }

    fun hasEccentricRepetitions(): Boolean {
        return this.allRepetitions.any { it.repetition.phase == RepetitionPhase.ECCENTRIC }
    }

    /**
     * Only later 1RM recalculations in the edit methods use the new value.
     */
    fun updateOneRepetitionMaximum1RMThresholdSpeed(updatedValue: BigDecimal?) {
        thresholdOneRepetitionMaximum1RM = updatedValue
    }

    private fun highestOneRepetitionMaximumRepetition() =
        TrainingUtils.highestOneRepMaxConcentricRepetition(this.allRepetitions)

    /**
     * Flattens the repetitions of all training sets into a single list
     */
    private fun loadAllRepetitions() {
        // An empty list is returned early, so mainVelocityMetric is not read when there are no
        // sets.
        if (this.trainingSets.isEmpty()) {
            this.allRepetitions = listOf()
            return
        }

        val repetitions = mutableListOf<TrainingSummaryRepetitionItem>()

        // One section info object is built per set and shared by all its rows, so every row of a
        // set shows the same weight and mean velocity. Example: sets of 3 and 2 repetitions give 5
        // rows. Headers are at positions 0 and 3, setIndex runs 0,0,0,1,1 and repetitionIndex runs
        // 0,1,2,0,1.
        this.trainingSets.forEachIndexed { setIndex, set ->
            val trainingSetSectionInfo = TrainingSummaryRepetitionItem.TrainingSetSectionInfo(
                liftWeight = set.liftWeight,
                fatigue = set.fatigue,
                meanVelocity = TrainingUtils.meanVelocity(set.repetitions, mainVelocityMetric)
            )

            set.repetitions.forEachIndexed { repetitionIndex, repetition ->
                val repetitionItem = TrainingSummaryRepetitionItem(
                    trainingSetSectionInfo = trainingSetSectionInfo,
                    repetition = repetition,
                    shouldAddHeader = repetitionIndex == 0,
                    setTimestamp = set.timestamp,
                    repetitionIndex = repetitionIndex,
                    setIndex = setIndex
                )

                repetitions.add(repetitionItem)
            }
        }

        // Replaces the whole reference with a read-only copy, so later changes to the working list
        // do not affect the adapter.
        this.allRepetitions = repetitions.toImmutableList()
    }

    /**
     * Checks the sets, not the rows. Since every set in the list came through loadAllRepetitions,
     * they agree unless a set holds no repetitions.
     */
    val isEmpty: Boolean
        get() = this.trainingSets.isEmpty()

    /**
     * Returns the backing list itself, typed as read-only, so callers see later edits made by this
     * adapter.
     */
    fun trainingSets(): List<NewTrainingSet> {
        return this.trainingSets
    }
}
