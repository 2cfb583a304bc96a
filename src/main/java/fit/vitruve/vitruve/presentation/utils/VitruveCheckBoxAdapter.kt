/*
 * RecyclerView adapter that shows one checkbox per model, taking its label from the model's string
 * resource and its ticked state from the model's isChecked. Ticking a box writes the new state
 * straight back into that model object, so the list passed in holds the selections. setList swaps
 * the list and rebinds every row.
 */
package fit.vitruve.vitruve.presentation.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.models.VitruveCheckBoxModel

class VitruveCheckBoxAdapter(private val context: Context,
                             var itemList: List<VitruveCheckBoxModel?>) :
    RecyclerView.Adapter<VitruveCheckBoxAdapter.TableViewHolder>() {

    override fun onBindViewHolder(holder: TableViewHolder, position: Int) {
        val currentItem = itemList[position]
        // The listener is cleared before isChecked is set. Otherwise a recycled holder's old
        // listener would write this row's state into the item it was bound to before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = currentItem?.isChecked ?: false
        val params = holder.checkBox.layoutParams as ViewGroup.MarginLayoutParams
        holder.checkBox.visibility = View.VISIBLE
        holder.checkBox.text = holder.itemView.context.getString(currentItem?.checkBoxResourceId ?: 0)
        holder.checkBox.typeface = Typeface.DEFAULT
        // The 20 dp left margin is set again on every bind, because holders are reused across
        // rows.
        params.setMargins(
            Utils.dpToPx(20),
            0,
            0,
            0
        )
        holder.checkBox.layoutParams = params

        // The lambda captures this bind's currentItem, so a toggle updates only the model shown in
        // this row.
        holder.checkBox.setOnCheckedChangeListener { view, isChecked ->
            if (currentItem?.isChecked != isChecked) {
                currentItem?.isChecked = isChecked
            }
        }

        // True only for the last row. For example, with size 3, position 2 hides the divider;
        // INVISIBLE still keeps its space in the layout.
        if(itemList.size-1<=position){
            setUpDivider(holder)
        } else {
            // Other rows make the divider visible again, since a recycled holder may have been the
            // last row before.
            holder.dividerCheckBox.visibility = View.VISIBLE
        }
    }
    private fun setUpDivider(holder: TableViewHolder){
        holder.dividerCheckBox.visibility = View.INVISIBLE

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.check_box_list_item, parent, false)
        return TableViewHolder(view)
    }

    override fun getItemCount() = itemList.size

    class TableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box_muscle_exercise)
        val dividerCheckBox : View =itemView.findViewById(R.id.view_divider_muscle_exercise)
    }

    /**
     * notifyDataSetChanged rebinds every row.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setList(items: List<VitruveCheckBoxModel?>) {
        itemList = items
        notifyDataSetChanged()
    }
}
