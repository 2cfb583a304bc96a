/*
 * A RecyclerView adapter that always holds exactly one row, a header whose text comes from the
 * string resource id passed in as title.
 */
package fit.vitruve.vitruve.presentation.views.changeFavouriteEquation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fit.vitruve.vitruve.R

class HeaderAdapter(
    val title: Int
) : RecyclerView.Adapter<HeaderAdapter.HeaderViewHolder>() {

    /**
     * The holder keeps the title id it was created with, so bind() needs no argument.
     */
    class HeaderViewHolder(
        view: View,
        val title: Int
    ) : RecyclerView.ViewHolder(view) {

        private val titleTextView: TextView = itemView.findViewById(R.id.title_text_view_header_adapter)

        fun bind() {
            // The Int overload of setText treats title as a string resource id, not as a number to
            // display.
            titleTextView.setText(title)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        // Inflated with attachToRoot false because RecyclerView adds the view to its parent
        // itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_title_header_adapter,
            parent,
            false
        )
        return HeaderViewHolder(view, title)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int {
        // Fixed at one, so onBindViewHolder only ever receives position 0.
        return 1
    }
}
