/*
 * Lists exercises in a RecyclerView, each row showing a name, an icon and a picker for a
 * one-rep-max velocity filter. replaceExercises wraps incoming items into ExercisesListItem rows.
 * Each row starts from the exercise's own threshold or, when that is null, its favourite formula's
 * fastest velocity, stored as hundredths. Turning a row's picker writes newValue and records the
 * row in changedExercises. applyChanges then copies newValue into oldValue for every row, while
 * resetChanges copies oldValue back and starts a new, empty change list.
 */
package fit.vitruve.vitruve.presentation.views.exercisesFilter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.databinding.ItemExerciseFilterBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import java.math.BigDecimal

class ExercisesOneRmFilterListAdapter(
    private val filesStorageRepository: FilesStorageRepository
) : RecyclerView.Adapter<ExercisesOneRmFilterListAdapter.ViewHolder>() {
    /**
     * Replaced wholesale by replaceExercises, and this class calls no notify method when that
     * happens.
     */
    var exercises: List<ExercisesListItem> = listOf()
    /**
     * Holds the rows edited since the last reset, each at most once. Membership is checked with
     * indexOf, which compares by identity here because neither item class overrides equals.
     */
    var changedExercises: MutableList<ExercisesListItem> = mutableListOf()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val numberPickerId: Int = R.id.one_rm_filter_number_picker_settings
        // Picker values are in hundredths: 10 is labelled 0.10 and 300 is labelled 3.00.
        val pickerIntList = (10..300).toList()
        // Holds 292 labels: one default entry plus one for each value in pickerIntList, matching
        // the picker range 0..pickerIntList.size.
        val formattedStringByPickerIntList: Array<String>
        val iconImageView: ImageView =
            view.findViewById(R.id.icon_image_view_exercise_filter_list_item)
        val nameTextView: TextView = view.findViewById(R.id.name_text_view_exercise_filter_item)
        val numberPicker: NumberPicker = view.findViewById(R.id.number_picker_exercise_item)

        init {
            // The first entry stands for the default value, followed by the picker values
            val mutableList = mutableListOf(
                view.context.getString(R.string.vitruve_default)
            )
            mutableList.addAll(pickerIntList.map { "%.2f".format(it.toFloat() / 100) })
            formattedStringByPickerIntList = mutableList.toTypedArray()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemExerciseFilterBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            )
                .root
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val exercisesListItem = exercises[position]
        val exercise = exercisesListItem.exercise
        // Gives -1 when newValue is null or outside 10..300 (e.g. 5 or 301), which after the +1
        // shift selects the default entry. A value of 75 gives index 65 and picker value 66,
        // labelled 0.75.
        val currentValueIndex = viewHolder.pickerIntList
            .indexOf(exercisesListItem.newValue)
        val context = viewHolder.itemView.context

        with(viewHolder) {
            nameTextView.text = exercisesListItem.localizedName
            iconImageView.imageTintList = ColorStateList.valueOf(
                ResourcesCompat(context).getColorFromAttr(R.attr.primaryIconColor)
            )

            when (val iconPath = exercise.iconPath) {
                null -> {
                    // Cancels any Glide load still pending for this recycled view, so it cannot
                    // later replace the fallback icon.
                    GlideApp.with(iconImageView).clear(iconImageView)
                    iconImageView.setImageResource(R.drawable.ic_vitruve_v)
                }
                else -> {
                    // Drops the previous row's image before the new load starts.
                    iconImageView.setImageResource(0)
                    val fileReference = filesStorageRepository.fileReference(iconPath)
                    GlideApp
                        .with(iconImageView)
                        .load(fileReference)
                        .placeholder(R.drawable.ic_vitruve_v)
                        .into(iconImageView)
                }
            }

            with(numberPicker) {
                id = numberPickerId
                descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                orientation = NumberPicker.VERTICAL
                wrapSelectorWheel = false
                minValue = 0
                // NumberPicker requires displayedValues to hold maxValue - minValue + 1 entries;
                // the range 0..291 matches the 292 labels built in ViewHolder.
                maxValue = pickerIntList.size
                displayedValues = formattedStringByPickerIntList
                // Index 0 is the default entry, so picker values are shifted by one
                value = currentValueIndex + 1
                // Replaces any listener left from a previously bound item, so edits reach only the
                // item now shown. Entry 0 clears the value to null, and entry n stores
                // pickerIntList[n - 1]; for example, entry 66 stores 75.
                setOnValueChangedListener { _, _, newValue ->
                    when {
                        newValue < 1 -> exercisesListItem.newValue = null
                        else -> exercisesListItem.newValue = pickerIntList[newValue - 1]
                    }
                    // Adds the item the first time it is edited; later edits leave the list
                    // unchanged.
                    when (changedExercises.indexOf(exercisesListItem)) {
                        -1 -> changedExercises.add(exercisesListItem)
                    }
                }
            }
        }
    }

    /**
     * Converts the velocity to hundredths and truncates it: 0.753 becomes 75.3 and then 75, and
     * null stays null.
     */
    private fun setupCurrentValue(exerciseItem: BaseExercisesListItem): Int? {
        return getCurrentMaxVelocityFilterValue(exerciseItem)
            ?.let { (it.toFloat() * 100F).toInt() }
    }

    private fun getCurrentMaxVelocityFilterValue(exerciseItem: BaseExercisesListItem): BigDecimal? {
        // An explicit threshold wins; the formula is consulted only when the threshold is null.
        return getMaxVelocityThreshold(exerciseItem) ?: getFormulaMaxVelocity(exerciseItem)
    }

    private fun getMaxVelocityThreshold(exerciseItem: BaseExercisesListItem): BigDecimal? {
        return exerciseItem.exercise.oneRepMaxVelocityThreshold
    }

    private fun getFormulaMaxVelocity(exerciseItem: BaseExercisesListItem): BigDecimal? {

        // Only the first favourite formula counts. With none, every velocity below is null and the
        // result is null.
        val formula = exerciseItem.exercise.formulas.firstOrNull { it.isFavourite }?.formulaTest
        // Returns the largest of the non-null velocities; for example, 0.3, 0.5 and 1.2 give 1.2.
        return listOfNotNull(
            formula?.veryLightVelocity,
            formula?.lightVelocity,
            formula?.mediumVelocity,
            formula?.heavyVelocity,
            formula?.oneRepetitionMaximum1RMVelocity
        ).maxOrNull()
    }


    override fun getItemCount() = exercises.size

    fun exercise(position: Int) = exercises[position].exercise
    /**
     * Each item's starting value is computed inside the ExercisesListItem constructor from the
     * exercise passed in. changedExercises is left as it is.
     */
    fun replaceExercises(exercises: List<BaseExercisesListItem>) {
        this.exercises = exercises
            .map { ExercisesListItem(
                localizedName = it.localizedName,
                exercise = it.exercise,
                setupCurrentValue = { setupCurrentValue(it) }
            ) }
    }

    fun exerciseItems() = this.exercises
    fun changedExerciseItems() = this.changedExercises
    fun isEmpty() = exercises.isEmpty()

    /**
     * Reverts every row to its last applied value. Because a new list is assigned, a list obtained
     * earlier from changedExerciseItems no longer reflects later changes.
     */
    fun resetChanges() {
        exerciseItems().forEach {
            it.newValue = it.oldValue
        }
        changedExercises = mutableListOf()
    }

    /**
     * Makes the current picker values the baseline for the next resetChanges; changedExercises is
     * kept as it is.
     */
    fun applyChanges() {
        exerciseItems().forEach {
            it.oldValue = it.newValue
        }
    }

    class ExercisesListItem(
        localizedName: String,
        exercise: Exercise,
        setupCurrentValue: () -> Int?
        ) : BaseExercisesListItem(localizedName, exercise) {
        /**
         * Both fields start from separate calls of the same function, so they begin equal and
         * differ only after a picker edit.
         */
        var newValue: Int? = setupCurrentValue.invoke()
        var oldValue: Int? = setupCurrentValue.invoke()
    }
}
