package fit.vitruve.vitruve.presentation.utils

import android.content.ClipData
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.data.models.training.TrainingMetric
import fit.vitruve.vitruve.databinding.DragAndDropListItemBinding

/**
 * One of the metric lists of a metrics screen. A long press drags a row; dropped on a row, a list
 * or its empty label, dragInstance moves the metric between the adapters. Each row carries its
 * position as its tag, and the dragged row travels as the drag's local state.
 */
class VitruveDragAndDropAdapter(
    list: List<TrainingMetric>,
    listener: VitruveDragAndDropListener
) : RecyclerView.Adapter<VitruveDragAndDropAdapter.ViewHolder>() {

    var list: MutableList<TrainingMetric> = list.toMutableList()
        private set

    val dragInstance: View.OnDragListener = VitruveDragMetricsListener(listener)

    fun updateList(list: MutableList<TrainingMetric>) {
        this.list = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        DragAndDropListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.textViewNameDragAndDropItem.setText(list[position].stringResourceId)
        holder.binding.root.apply {
            tag = position
            setOnDragListener(dragInstance)
            setOnLongClickListener { row ->
                row.startDragAndDrop(ClipData.newPlainText("", ""), View.DragShadowBuilder(row), row, 0)
            }
        }
    }

    override fun getItemCount() = list.size

    class ViewHolder(val binding: DragAndDropListItemBinding) : RecyclerView.ViewHolder(binding.root)
}
