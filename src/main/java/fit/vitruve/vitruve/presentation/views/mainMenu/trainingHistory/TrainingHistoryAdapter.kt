/*
 * Shows training history as a list of TrainingWithDayInfo rows. Rows that carry headerInfo show
 * the day's date, the day's highest one-repetition maximum and an arrow comparing it with the next
 * header row that has a value further down the list. Rows without headerInfo stay in the list but
 * are collapsed to zero size. setInfo supplies the measurement system and the click callback, and
 * clicks report only the adapter position. addItemsToAdaptersList builds the rows from raw
 * trainings, sorted newest first, and the position lookup methods read back from the same list.
 */
package fit.vitruve.vitruve.presentation.views.mainMenu.trainingHistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.databinding.ItemTrainingBinding
import fit.vitruve.vitruve.domain.models.training.Training
import fit.vitruve.vitruve.presentation.models.SectionedRecyclerViewCallback
import fit.vitruve.vitruve.presentation.models.TrainingWithDayInfo
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.TrainingUtils
import fit.vitruve.vitruve.presentation.utils.VitruveRecyclerAdapter
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class TrainingHistoryAdapter
constructor(localizedUnitConverter: LocalizedUnitConverter)
: VitruveRecyclerAdapter<TrainingHistoryAdapter.ViewHolder>(localizedUnitConverter) {

    // A position in this list is the adapter position used by binding, clicks and the lookup
    // methods below.
    private val trainingWithDayInfoItemsList: ArrayList<TrainingWithDayInfo> = arrayListOf()

    // setInfo must run before any row is clicked, or reading this property throws
    // UninitializedPropertyAccessException.
    private lateinit var sectionedRecyclerViewCallback: SectionedRecyclerViewCallback

    // Does not notify the adapter, so rows that are already bound keep their old text until they
    // are rebound.
    fun setInfo(currentSystemOfMeasurement: SystemOfMeasurement,
                sectionedRecyclerViewCallback: SectionedRecyclerViewCallback) {

        systemOfMeasurement = currentSystemOfMeasurement
        this.sectionedRecyclerViewCallback = sectionedRecyclerViewCallback
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dayTextView : TextView = view.findViewById(R.id.day_text_view_training_info)
        val dayHighest1RMValueTextView : TextView =
            view.findViewById(R.id.day_highest_one_repetition_maximum_value_text_view_training_info)
        val arrowImageView : ImageView = view.findViewById(R.id.arrow_image_view_training_info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemTrainingBinding.inflate(inflater, parent, false)

        val viewHolder = ViewHolder(binding.root)

        // The position is read when the click happens, not when the holder is created, so a
        // recycled holder reports its current row. NO_POSITION, for example during a pending
        // removal, is ignored. The two extra arguments are always -1.
        binding.root.setOnClickListener {
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            sectionedRecyclerViewCallback.onItemClick(viewHolder.bindingAdapterPosition,
                -1, -1)
        }

        binding.root.setOnLongClickListener {
            // Returning false leaves the long click unconsumed when the row has no position.
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener false
            sectionedRecyclerViewCallback.onItemLongClick(viewHolder.bindingAdapterPosition,
                -1, -1)
            return@setOnLongClickListener true
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dayHeaderInfoPosition = holder.bindingAdapterPosition
        var nextHighestBest1RMOfDayPosition : Int
        val context = holder.itemView.context
        val dayItem = trainingWithDayInfoItemsList[dayHeaderInfoPosition]

        // Rows without a header are hidden with zero-size layout params so they take up no space
        // in the list.
        if (dayItem.headerInfo == null) {
            // Hide the header layout
            holder.itemView.visibility = View.GONE
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0,0)
        } else {
            // Show the header layout
            holder.itemView.visibility = View.VISIBLE
            // The params must be restored because this holder may earlier have been bound to a
            // collapsed row.
            holder.itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT)

            // The pattern gives an abbreviated weekday, the day, an abbreviated month and the year
            // in the adapter's locale. A new formatter is created on every bind.
            holder.dayTextView.text = SimpleDateFormat("E, d MMM yyyy", locale)
                .format(dayItem.headerInfo!!.dayDate)

            when {
                dayItem.headerInfo!!.highestOneRepetitionMaximumOfDay != null -> {
                    holder.dayHighest1RMValueTextView.text =
                        this.convertAndFormat(
                            UnitWithValue.SIWeight(
                                dayItem.headerInfo!!.highestOneRepetitionMaximumOfDay!!
                            ),
                            true
                        )

                    // The last row has nothing after it to compare with, so it shows a flat line.
                    if (dayHeaderInfoPosition == itemCount - 1) {
                        holder.arrowImageView.setImageResource(R.drawable.ic_baseline_horizontal_line_24)
                    } else {
                        var nextHighest1RMOfDay : BigDecimal? = null
                        // Scans forward for the nearest later row whose header has a non-null
                        // maximum. Rows without a header, and headers with a null maximum, are
                        // skipped. Example: rows 0 (100), 1 (no header), 2 (null max), 3 (90) make
                        // row 0 compare 100 with 90 and show an up arrow.
                        nextHighestBest1RMOfDayPosition = dayHeaderInfoPosition + 1
                        while (nextHighest1RMOfDay == null && nextHighestBest1RMOfDayPosition < itemCount) {
                            if (trainingWithDayInfoItemsList[nextHighestBest1RMOfDayPosition].headerInfo != null) {
                                nextHighest1RMOfDay = trainingWithDayInfoItemsList[nextHighestBest1RMOfDayPosition]
                                    .headerInfo?.highestOneRepetitionMaximumOfDay

                            }

                            nextHighestBest1RMOfDayPosition += 1
                        }

                        when {
                            nextHighest1RMOfDay != null -> {
                                // BigDecimal comparison operators use compareTo, which ignores
                                // scale, so 100.0 and 100.00 count as equal and give the flat
                                // line.
                                holder.arrowImageView.setImageResource(
                                    if (dayItem.headerInfo!!.highestOneRepetitionMaximumOfDay!! >
                                        nextHighest1RMOfDay) {
                                            R.drawable.ic_baseline_arrow_drop_up_24
                                    } else if (dayItem.headerInfo!!.highestOneRepetitionMaximumOfDay!! <
                                        nextHighest1RMOfDay) {
                                            R.drawable.ic_baseline_arrow_drop_down_24
                                    } else {
                                            R.drawable.ic_baseline_horizontal_line_24
                                    }
                                )
                            }
                            else -> {
                                // Reached when no later row has a value to compare with.
                                holder.arrowImageView.setImageResource(R.drawable.ic_baseline_horizontal_line_24)
                            }
                        }
                    }
                }

                else -> {
                    // A header without a maximum shows a flat line and the no-data text.
                    holder.arrowImageView.setImageResource(R.drawable.ic_baseline_horizontal_line_24)
                    holder.dayHighest1RMValueTextView.text = ResourcesCompat(context).getString(R.string.vitruve_no_data)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return trainingWithDayInfoItemsList.size
    }

    /**
     * removes all items inside the adapter's list and calls the adapter's notify item range removed callback
     */
    fun removeItemsFromAdaptersList() {
        // The size is captured before clearing because itemCount reads the list's size.
        val currentAdapterSize = itemCount
        trainingWithDayInfoItemsList.clear()
        notifyItemRangeRemoved(0, currentAdapterSize)
    }

    /**
     * Call this function to set a new list
     * sorts the trainings by start date, newest first, and sets the adapters data
     */
    fun addItemsToAdaptersList(items: List<Training>) {
        val currentAdapterSize = itemCount
        trainingWithDayInfoItemsList.clear()

        // Sorting ascending and then reversing gives newest first, so start dates A < B < C become
        // C, B, A. Trainings with equal start dates end up in the reverse of their input order.
        val trainingList = items.sortedBy { it.startDate }.reversed()

        trainingWithDayInfoItemsList
            .addAll(TrainingUtils.trainingsWithDayInfo(trainingList))
        // The insertion is reported from the old size, with the number of input trainings as the
        // count. Then the first items.count() positions are marked as changed.
        notifyItemRangeInserted(currentAdapterSize, items.count())
        notifyItemRangeChanged(0, items.count())
    }

    /**
     * Returns the distinct ids of the trainings of the day of the current item
     * @param itemPosition the adapter position to get the ids for.
     */
    fun trainingIdForDayByItemPosition(itemPosition: Int): List<String> {
        // Rows without a header return an empty list, and repeated ids are removed. A position
        // outside the list throws IndexOutOfBoundsException.
        return trainingWithDayInfoItemsList[itemPosition].headerInfo?.trainingIdForDay?.distinct() ?: listOf()
    }

    /**
     * Returns the start date of a training at the provided position
     * @param itemPosition the adapter position to get the date for.
     */
    fun trainingStartDateForItemAtPosition(itemPosition: Int): Date {
        // Works for both header and collapsed rows, because every row carries its own training.
        return trainingWithDayInfoItemsList[itemPosition].training.startDate
    }

    /**
     * Returns the end date of a training at the provided position
     * @param itemPosition the adapter position to get the date for.
     */
    fun trainingEndDateForItemAtPosition(itemPosition: Int): Date? {
        // Null when the training has no end date.
        return trainingWithDayInfoItemsList[itemPosition].training.endDate
    }


}
