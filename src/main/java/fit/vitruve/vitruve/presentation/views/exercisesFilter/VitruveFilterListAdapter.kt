/*
 * Binds a list of exercises to rows showing a name, an icon and a number picker, with the picker's
 * choices supplied by a subclass as an integer list plus matching labels. Each row's item holds a
 * pending newValue and a committed oldValue, both seeded by setupDataThatChanges when
 * replaceExercises builds the items. Moving a picker writes the chosen integer into newValue and
 * records the item in changedExercises. applyChanges copies every newValue into oldValue, while
 * resetChanges copies oldValue back and empties changedExercises.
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

abstract class VitruveFilterListAdapter(private val filesStorageRepository: FilesStorageRepository) :
	RecyclerView.Adapter<VitruveFilterListAdapter.ViewHolder>() {

	/**
	 * Rows to display, rebuilt as a whole by replaceExercises.
	 */
	var exercises: List<ExercisesListItem> = emptyList()

	/**
	 * Items whose picker was moved, each held once, in the order they were first changed.
	 */
	var changedExercises: MutableList<ExercisesListItem> = mutableListOf()

	/**
	 * Labels shown by the picker, one per position of getPickerIntList, so it needs at least as
	 * many entries as that list.
	 */
	protected abstract fun getFormattedStringByPickerIntList(): Array<String>

	/**
	 * Values the picker positions stand for; the picker stores indexes into this list.
	 */
	protected abstract fun getPickerIntList(): List<Int>

	protected abstract val numberPickerId: Int

	/**
	 * Gives the starting value for an item; the default is 0.
	 */
	protected open fun setupDataThatChanges(exerciseItem: BaseExercisesListItem): Int = 0

	// newValue follows the picker, oldValue keeps the last applied value.
	class ExercisesListItem(
		localizedName: String,
		exercise: Exercise,
		setupDataThatChanges: () -> Int
	) : BaseExercisesListItem(localizedName, exercise) {
		var newValue = setupDataThatChanges()
		var oldValue = setupDataThatChanges()
	}

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

		val itemBinding =
			ItemExerciseFilterBinding.inflate(
				LayoutInflater.from(viewGroup.context),
				viewGroup,
				false
			)
		return ViewHolder(itemBinding.root)
	}

	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		val context = viewHolder.itemView.context
		val exerciseWrapper = exercises[position]
		val exercise = exerciseWrapper.exercise
		// The picker works on positions, so the stored value is turned into its index: with a list
		// of [5, 10, 15] and newValue 10 the picker starts at 1.
		val valueIndex = getPickerIntList().indexOf(exerciseWrapper.newValue)

		viewHolder.nameTextView.text = exerciseWrapper.localizedName
		viewHolder.iconImageView.imageTintList =
			ColorStateList.valueOf(
				ResourcesCompat(context).getColorFromAttr(R.attr.primaryIconColor)
			)

		if (exercise.iconPath == null) {
			// Cancels any Glide load still pending for this recycled view, so it cannot replace
			// the default icon later.
			GlideApp.with(viewHolder.iconImageView).clear(viewHolder.iconImageView)
			viewHolder.iconImageView.setImageResource(R.drawable.ic_vitruve_v)
		} else {
			// Removes the previous row's image before the new load starts.
			viewHolder.iconImageView.setImageResource(0)
			GlideApp.with(viewHolder.iconImageView)
				.load(filesStorageRepository.fileReference(exercise.iconPath!!))
				.placeholder(R.drawable.ic_vitruve_v)
				.into(viewHolder.iconImageView)
		}

		viewHolder.numberPicker.apply {
			id = numberPickerId;
			// Stops the picker's text field from taking focus, so it can only be scrolled, not
			// typed into.
			descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
			this.orientation = NumberPicker.VERTICAL
			wrapSelectorWheel = false
			minValue = 0
			// Positions run from 0 to size minus 1, one for each value in the list.
			maxValue = getPickerIntList().size - 1
			displayedValues = getFormattedStringByPickerIntList()
			value = valueIndex
			// Maps the chosen position back to its integer and marks the item as changed only the
			// first time, since indexOf compares the items themselves.
			setOnValueChangedListener { picker, oldVal, newVal ->
				exerciseWrapper.newValue = getPickerIntList()[newVal]

				if (changedExercises.indexOf(exerciseWrapper) == -1) {
					changedExercises.add(exerciseWrapper)
				}

			}
		}
	}

	override fun getItemCount(): Int = exercises.size

	fun exercise(position: Int): Exercise {
		return exercises[position].exercise
	}

	/**
	 * Each item calls setupDataThatChanges twice, once for each value, so newValue and oldValue
	 * start out equal; changedExercises is left as it is.
	 */
	fun replaceExercises(exercises: List<BaseExercisesListItem>) {
		this.exercises =
			exercises.map { e ->
				ExercisesListItem(e.localizedName, e.exercise) { setupDataThatChanges(e) }
			}
	}

	fun exerciseItems(): List<ExercisesListItem> {
		return exercises
	}

	fun changedExerciseItems(): List<ExercisesListItem> {
		return changedExercises
	}

	public fun isEmpty(): Boolean {
		return exercises.isEmpty()
	}

	/**
	 * Puts back every pending value and forgets which items were changed.
	 */
	fun resetChanges() {
		for (exercise in exerciseItems()) {
			exercise.newValue = exercise.oldValue
		}
		changedExercises = mutableListOf()
	}

	/**
	 * Commits pending values; changedExercises is kept.
	 */
	fun applyChanges() {
		for (exercise in exerciseItems()) {
			exercise.oldValue = exercise.newValue
		}
	}

	class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val nameTextView: TextView = view.findViewById(R.id.name_text_view_exercise_filter_item)
		val iconImageView: ImageView =
			view.findViewById(R.id.icon_image_view_exercise_filter_list_item)
		val numberPicker: NumberPicker = view.findViewById(R.id.number_picker_exercise_item)
	}
}
