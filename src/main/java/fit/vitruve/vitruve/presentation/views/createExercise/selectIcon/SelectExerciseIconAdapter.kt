/*
 * Shows a list of exercise icons, with each row holding a localized name and an image loaded with
 * Glide. Callers replace the whole list with addData. They must register an
 * IconRecyclerViewCallback through setInfo before any row is tapped, because the click listener
 * set in onCreateViewHolder reads that lateinit field. A tap turns the holder's current adapter
 * position back into its ExerciseIconInfo and passes it to the callback.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectIcon

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.databinding.ItemIconBinding
import fit.vitruve.vitruve.presentation.models.ExerciseIconInfo
import fit.vitruve.vitruve.presentation.models.ExerciseName
import fit.vitruve.vitruve.presentation.models.IconRecyclerViewCallback
import fit.vitruve.vitruve.presentation.utils.GlideApp

class SelectExerciseIconAdapter : RecyclerView.Adapter<SelectExerciseIconAdapter.ViewHolder>() {

    /**
     * This stays unset until setInfo is called, and a click before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iconRecyclerViewCallback: IconRecyclerViewCallback

    /**
     * The list starts empty, so getItemCount returns 0 before addData runs.
     */
    private var exerciseIcons: List<ExerciseIconInfo> = ArrayList()

    object Constant {
        const val VIEW_TYPE_ITEM = 0
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleIcon: TextView = view.findViewById(R.id.title_text_view_select_icon_exercise)
        val imageIcon: ImageView = view.findViewById(R.id.icon_image_view_select_icon_exercise)
    }

    fun addData(dataViews: List<ExerciseIconInfo>) {
        exerciseIcons = dataViews
        // Every row is redrawn, because the whole list is swapped at once instead of being changed
        // item by item.
        notifyDataSetChanged()
    }

    fun getItemAtPosition(position: Int) = exerciseIcons[position]

    fun setInfo(iconRecyclerViewCallback: IconRecyclerViewCallback) {
        this.iconRecyclerViewCallback = iconRecyclerViewCallback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemIconBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        val viewHolder = ViewHolder(binding.root)
        binding.root.setOnClickListener {
            // The position is read at click time instead of when the holder is created, because
            // holders are recycled. NO_POSITION means the item has no current adapter position, so
            // the tap is dropped.
            val position = viewHolder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                iconRecyclerViewCallback.onItemClick(getItemAtPosition(position))
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int = exerciseIcons.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            Constant.VIEW_TYPE_ITEM -> {
                val context = holder.itemView.context
                // A null uniqueName becomes an empty string, which is passed both as the lookup
                // key and as the fallback text.
                val exerciseName = ExerciseName.localizedNameOrDefault(
                    context,
                    exerciseIcons[position].uniqueName ?: "",
                    exerciseIcons[position].uniqueName ?: "",
                )
                holder.titleIcon.text = exerciseName
                // The placeholder drawable stays in the image view until Glide has loaded
                // imagePath.
                GlideApp.with(context)
                    .load(exerciseIcons[position].imagePath)
                    .placeholder(R.drawable.ic_vitruve_v)
                    .into(holder.imageIcon)
            }
            else -> {}
        }
    }

    /**
     * Every row reports the same type, so the else branch in onBindViewHolder is never reached.
     */
    override fun getItemViewType(position: Int) = Constant.VIEW_TYPE_ITEM
}
