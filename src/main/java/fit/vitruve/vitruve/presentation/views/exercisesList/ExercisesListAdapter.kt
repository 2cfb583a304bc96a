/*
 * Shows a list of exercises in a RecyclerView, with one of four row layouts picked by where a row
 * sits, so the first, last and lone rows can differ from the middle ones. Rows come from either
 * the full list or a filtered list, picked by the isFiltering flag that replaceExercises,
 * setFilterExercises and stopFiltering set. Every lookup by position goes through the exercises
 * getter, so positions always refer to the list on screen. setInfo must run before any click or
 * long click, because the lateinit callback is read then.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.databinding.DefaultItemExerciseBinding
import fit.vitruve.vitruve.databinding.FirstItemExerciseBinding
import fit.vitruve.vitruve.databinding.LustItemExerciseBinding
import fit.vitruve.vitruve.databinding.SingleItemExerciseBinding
import fit.vitruve.vitruve.domain.models.exercise.Exercise
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

class ExercisesListAdapter(
    private val filesStorageRepository: FilesStorageRepository,
) : RecyclerView.Adapter<ExercisesListAdapter.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any other
     * code falls back to the default layout.
     */
    companion object {
        const val DEFAULT_ITEM_TYPE = 0
        const val FIRST_ITEM_TYPE = 1
        const val LUST_ITEM_TYPE = 2
        const val SINGLE_ITEM_TYPE = 3
    }

    /**
     * Set only by setInfo; a click before that throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: RecyclerViewCallback

    /**
     * True from setFilterExercises until the next replaceExercises or stopFiltering call.
     */
    private var isFiltering: Boolean = false
    private var filteredExercises: List<ExercisesListItem> = emptyList()
    private var _exercises: List<ExercisesListItem> = emptyList()

    // The list currently shown: the filtered one while filtering, otherwise the full one
    private val exercises: List<ExercisesListItem>
        get() = when {
            isFiltering -> filteredExercises
            else -> _exercises
        }

    fun setInfo(callback: RecyclerViewCallback) {
        this.callback = callback
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Each layout must contain the three view ids that ViewHolder looks up.
        val view = when (viewType) {
            FIRST_ITEM_TYPE -> FirstItemExerciseBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            ).root

            LUST_ITEM_TYPE -> LustItemExerciseBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            ).root

            SINGLE_ITEM_TYPE -> SingleItemExerciseBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            ).root

            else -> DefaultItemExerciseBinding.inflate(
                LayoutInflater.from(viewGroup.context),
                viewGroup,
                false
            ).root
        }

        val holder = ViewHolder(view)

        view.setOnClickListener {
            // Position is read at click time, not captured here, so a recycled or shifted holder
            // reports its current row. It is RecyclerView.NO_POSITION while the row is leaving,
            // and such a click is dropped.
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION)
                this.callback.onItemClick(holder.bindingAdapterPosition)
        }

        // The listener returns true to consume the event, even when the position is NO_POSITION.
        view.setOnLongClickListener {
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION)
                this.callback.onItemLongClick(holder.bindingAdapterPosition)
            true
        }

        return holder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context

        val item = exercises[position]
        val exercise = item.exercise

        viewHolder.nameTextView.text = item.localizedName

        // Selecting the tags view is what lets a marquee ellipsize in the layout scroll the text.
        viewHolder.tagsTextView.isSelected = true

        val formattedTags = item.formattedTags
        if (formattedTags.isEmpty()) {
            viewHolder.tagsTextView.visibility = View.GONE
        } else {
            viewHolder.tagsTextView.visibility = View.VISIBLE
            viewHolder.tagsTextView.text = formattedTags
        }

        val iconTint = ResourcesCompat(context).getColorFromAttr(R.attr.primaryIconColor)
        viewHolder.iconImageView.imageTintList = ColorStateList.valueOf(iconTint)

        val iconPath = exercise.iconPath
        // Clearing cancels any Glide load left from the holder's previous row, so a late image
        // cannot replace the default drawable in a recycled view.
        if (iconPath.isNullOrEmpty()) {
            GlideApp.with(viewHolder.iconImageView).clear(viewHolder.iconImageView)
            viewHolder.iconImageView.setImageResource(R.drawable.ic_vitruve_v)
        } else {
            // Drops the previous row's image; the placeholder shows until the new load finishes.
            viewHolder.iconImageView.setImageResource(0)
            val iconReference = filesStorageRepository.fileReference(iconPath)

            GlideApp.with(viewHolder.iconImageView)
                .load(iconReference)
                .placeholder(R.drawable.ic_vitruve_v)
                .into(viewHolder.iconImageView)
        }
    }

    override fun getItemCount() = exercises.size


    /**
     * Example: with 3 rows, positions 0, 1 and 2 give FIRST, DEFAULT and LUST; with 1 row, SINGLE
     * wins because it is checked before position 0; with 2 rows no row gets DEFAULT.
     */
    override fun getItemViewType(position: Int): Int {
        val count = itemCount
        return when {
            count == 1 -> SINGLE_ITEM_TYPE
            position == 0 -> FIRST_ITEM_TYPE
            position == count - 1 -> LUST_ITEM_TYPE
            else -> DEFAULT_ITEM_TYPE
        }
    }

    /**
     * While filtering, the position indexes filteredExercises, not the full list.
     */
    fun exercise(position: Int) = exercises[position].exercise

    /**
     * None of these three methods notifies RecyclerView of the change.
     */
    fun replaceExercises(exercises: List<ExercisesListItem>) {
        isFiltering = false
        _exercises = exercises
    }

    fun setFilterExercises(exercises: List<ExercisesListItem>) {
        isFiltering = true
        filteredExercises = exercises
    }

    fun stopFiltering() {
        filteredExercises = emptyList()
        isFiltering = false
    }

    /**
     * Returns the full list even while filtering.
     */
    fun exerciseItems() = _exercises

    /**
     * True when a filter matches nothing, even if the full list has items.
     */
    val isEmpty: Boolean
        get() = exercises.isEmpty()

    /**
     * exerciseIndex is a position in the full list (exerciseItems), filtered or not. While
     * filtering, the exercise also leaves the filtered list.
     */
    fun removeItem(exerciseIndex: Int) {
        val newList = _exercises.toMutableList()
        // removeAt throws IndexOutOfBoundsException for an index outside the full list.
        val removed = newList.removeAt(exerciseIndex)
        // Looked up before the lists change, so it is the row's position on screen. Example: full
        // [A, B, C], filtered [C]; removeItem(2) gives shownIndex 0.
        val shownIndex = exercises.indexOf(removed)
        _exercises = newList.toList()
        if (isFiltering) {
            filteredExercises = filteredExercises - removed
        }
        // -1 means the exercise was filtered out, so no row is removed from the view.
        if (shownIndex != -1) {
            notifyItemRemoved(shownIndex)
        }
    }

    /**
     * Data class equality over all three fields is what indexOf and minus in removeItem match on.
     */
    data class ExercisesListItem(
        val localizedName: String,
        val formattedTags: String,
        val exercise: Exercise
    )

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconImageView: ImageView =
            view.findViewById(R.id.icon_image_view_exercise_list_item)
        val nameTextView: TextView =
            view.findViewById(R.id.name_text_view_exercise_list_item)
        val tagsTextView: TextView =
            view.findViewById(R.id.tags_text_view_exercise_list_item)
    }
}
