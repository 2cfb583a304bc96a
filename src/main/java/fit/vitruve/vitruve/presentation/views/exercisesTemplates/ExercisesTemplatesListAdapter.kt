/*
 * Shows exercise templates in a RecyclerView, each row with a name, optional tags, an icon loaded
 * through Glide from a storage reference, and a download button. Callers replace the whole list
 * with replaceExercisesTemplates and must call setInfo before any row is tapped. Tapping the
 * download icon marks that row as downloading and reports its position through the callback.
 * Tapping the row itself reports the position for creation. setAsDownloaded later finds the
 * template by firebaseID and flips its flags, and onBindViewHolder renders the row from those
 * mutable flags.
 */
package fit.vitruve.vitruve.presentation.views.exercisesTemplates

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.repositories.filesStorageRepository.FilesStorageRepository
import fit.vitruve.vitruve.databinding.DefaultItemExerciseBinding
import fit.vitruve.vitruve.databinding.FirstItemExerciseBinding
import fit.vitruve.vitruve.databinding.LustItemExerciseBinding
import fit.vitruve.vitruve.domain.models.exercise.ExerciseTemplate
import fit.vitruve.vitruve.presentation.models.RecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.GlideApp
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat

class ExercisesTemplatesListAdapter(private val filesStorageRepository: FilesStorageRepository): RecyclerView.Adapter<ExercisesTemplatesListAdapter.ViewHolder>() {

    /**
     * This is lateinit and is set only by setInfo, so a tap before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: RecyclerViewCallback
    private var exercisesTemplates = listOf<ExercisesTemplatesListItem>()

    companion object {
        // getItemViewType picks these from the position: the first and last rows inflate their own
        // layouts, and every other row uses the default layout.
        const val DEFAULT_ITEM_TYPE = 0
        const val FIRST_ITEM_TYPE = 1
        const val LUST_ITEM_TYPE = 2
    }

    fun setInfo(callback: RecyclerViewCallback) {
        this.callback = callback
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val rootView =
            when (viewType) {
                FIRST_ITEM_TYPE ->
                    FirstItemExerciseBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false).root
                LUST_ITEM_TYPE ->
                    LustItemExerciseBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false).root
                else ->
                    DefaultItemExerciseBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false).root
            }
        // Taps are handled by the inner item layout and the download icon, not by the root view.
        rootView.isClickable = false
        rootView.isFocusable = false
        val viewHolder = ViewHolder(rootView)
        viewHolder.downloadImageView.visibility = View.VISIBLE
        viewHolder.downloadImageView.setOnClickListener {
            // NO_POSITION is -1, so acting on it would index outside the list in setAsDownloading.
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // The row is flagged before the callback runs, so the progress bar appears
            // immediately; the callback gets the same position.
            this.setAsDownloading(viewHolder.bindingAdapterPosition)
            callback.onItemClick(viewHolder.bindingAdapterPosition)
        }
        viewHolder.itemLayout.setOnClickListener {
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            callback.onItemCreateClick(viewHolder.bindingAdapterPosition)
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context

        val exercisesTemplatesItem = exercisesTemplates[position]
        val exerciseTemplate = exercisesTemplatesItem.exerciseTemplate

        //nameTextView
        viewHolder.nameTextView.text = exercisesTemplatesItem.localizedName

        //tagsTextView
        viewHolder.tagsTextView.isSelected = true
        // Empty tags use GONE so the view takes no space. Text is set only when the view is shown.
        if (exercisesTemplatesItem.formattedTags.isEmpty())
            viewHolder.tagsTextView.visibility = View.GONE
        else {
            viewHolder.tagsTextView.visibility = View.VISIBLE
            viewHolder.tagsTextView.text = exercisesTemplatesItem.formattedTags
        }

        //iconImageView
        val primaryIconColor = ResourcesCompat(context).getColorFromAttr(R.attr.primaryIconColor)
        viewHolder.iconImageView.imageTintList = ColorStateList.valueOf(primaryIconColor)
        // Clearing first cancels any Glide request still pending on this recycled view, so a late
        // load cannot replace the default icon.
        if (exerciseTemplate.imagePath == null) {
            GlideApp.with(viewHolder.iconImageView).clear(viewHolder.iconImageView)
            viewHolder.iconImageView.setImageResource(R.drawable.ic_vitruve_v)
        } else {
            // This drops the previous row's image before the new load; the default icon is the
            // placeholder until the load finishes.
            viewHolder.iconImageView.setImageResource(0)
            val storageReference =
                filesStorageRepository.fileReference(exerciseTemplate.imagePath!!)
            GlideApp.with(viewHolder.iconImageView).load(storageReference)
                .placeholder(R.drawable.ic_vitruve_v).into(viewHolder.iconImageView)
        }

        //downloadingProgressBar
        if (exercisesTemplatesItem.isDownloading) {
            viewHolder.downloadingProgressBar.visibility = View.VISIBLE
            viewHolder.downloadImageView.visibility = View.GONE
        } else {
            viewHolder.downloadingProgressBar.visibility = View.GONE
            viewHolder.downloadImageView.visibility = View.VISIBLE
        }

        //downloadImageView
        if (exercisesTemplatesItem.isDownloaded) {
            viewHolder.downloadImageView.setImageResource(R.drawable.ic_baseline_cloud_done_24)
            viewHolder.foregroundView.visibility = View.VISIBLE
            viewHolder.downloadImageView.isEnabled = false
            viewHolder.itemLayout.isEnabled = false
        } else {
            viewHolder.downloadImageView.setImageResource(R.drawable.ic_baseline_cloud_download_24)
            viewHolder.foregroundView.visibility = View.GONE
            viewHolder.downloadImageView.isEnabled = true
            viewHolder.itemLayout.isEnabled = true
        }

    }

    override fun getItemCount(): Int {
        return exercisesTemplates.size
    }

    /**
     * For example, with 5 items position 0 is FIRST, position 4 is LUST, and positions 1 to 3 are
     * DEFAULT. With a single item, position 0 hits the first branch and gets FIRST_ITEM_TYPE.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> FIRST_ITEM_TYPE
            itemCount - 1 -> LUST_ITEM_TYPE
            else -> DEFAULT_ITEM_TYPE
        }
    }

    fun exerciseTemplate(position: Int): ExerciseTemplate {
        return exercisesTemplates[position].exerciseTemplate
    }

    /**
     * Only the list reference is swapped and no notify call is made here, so the caller must
     * refresh the RecyclerView.
     */
    fun replaceExercisesTemplates(exercisesTemplates: List<ExercisesTemplatesListItem>) {
        this.exercisesTemplates = exercisesTemplates
    }

    fun isEmpty(): Boolean {
        return exercisesTemplates.isEmpty()
    }

    fun setAsDownloaded(templateFirebaseId: String) {
        // If no item has this firebaseID, indexOfFirst returns -1 and the indexing below throws.
        val templateIndex = exercisesTemplates.indexOfFirst { it.exerciseTemplate.firebaseID == templateFirebaseId }
        // The item is changed in place because its flags are var, so the caller's list objects see
        // the change too.
        exercisesTemplates[templateIndex].isDownloaded = true
        exercisesTemplates[templateIndex].isDownloading = false
        notifyItemChanged(templateIndex)
    }

    private fun setAsDownloading(position: Int) {
        exercisesTemplates[position].isDownloaded = false
        exercisesTemplates[position].isDownloading = true
        notifyItemChanged(position)
    }

    fun isDownloading(): Boolean {
        // Returns true when at least one row is mid-download; an empty list gives false.
        return exercisesTemplates.map { it.isDownloading }.contains(true)
    }

    /**
     * Row model. Its two var flags are changed in place by setAsDownloading and setAsDownloaded,
     * so the equals and hashCode values of this data class change with them.
     */
    data class ExercisesTemplatesListItem(
        val localizedName: String,
        val formattedTags: String,
        val exerciseTemplate: ExerciseTemplate,
        var isDownloaded: Boolean,
        var isDownloading: Boolean = false
    )

    /**
     * The same ids are looked up for every view type, so the first, last and default layouts must
     * all contain them; a missing id fails when it is assigned to these non-null fields.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemLayout: ConstraintLayout = view.findViewById(R.id.constraint_view_exercise_list_item)
        val iconImageView: ImageView = view.findViewById(R.id.icon_image_view_exercise_list_item)
        val nameTextView: TextView = view.findViewById(R.id.name_text_view_exercise_list_item)
        val tagsTextView: TextView = view.findViewById(R.id.tags_text_view_exercise_list_item)
        val downloadImageView: ImageView = view.findViewById(R.id.download_image_view_exercise_list_item)
        val foregroundView: View = view.findViewById(R.id.foreground_view_exercise_list_item)
        val downloadingProgressBar: ProgressBar = view.findViewById(R.id.downloding_progress_bar_exercise_list_item)
    }
}
