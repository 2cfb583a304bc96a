/*
 * Handles drag and drop of training metrics between three lists: main (at most one item),
 * secondary (at most three) and available. The dragged row arrives as the event's localState, and
 * its tag holds its adapter position. On a drop, the target list is resolved from the view under
 * the drop. The metric is then moved from the source adapter's list to the target's end, or, when
 * the target is full, put in place of a target row. After either change, listener.updateMetricData
 * is called.
 */
package fit.vitruve.vitruve.presentation.utils

import android.view.DragEvent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.training.TrainingMetric

class VitruveDragMetricsListener(private val listener: VitruveDragAndDropListener) :
    View.OnDragListener {
    /**
     * Set on a drop. While it stays false, each event makes the dragged view visible again.
     */
    private var isDropped = false
    private var canAddItem = true
    private val mainMetricDropTextViewId = R.id.drop_text_view_main_metric_exercise
    private val secondaryMetricDropTextViewId = R.id.drop_text_view_secondary_metric_exercise
    private val mainMetricRecyclerViewId = R.id.recycler_view_main_metric_exercise
    private val secondaryMetricRecyclerViewId = R.id.recycler_view_secondary_metric_exercise
    private val availableMetricsRecyclerViewId = R.id.recycler_view_available_metrics_exercise

    override fun onDrag(rView: View, event: DragEvent): Boolean {
        // Each drag starts with no drop handled, so a cancelled drag after a drop shows its view
        // again.
        if (event.action == DragEvent.ACTION_DRAG_STARTED) isDropped = false
        if (event.action == DragEvent.ACTION_DROP) {
            isDropped = true
            // Stays -1 unless the drop lands on a row frame, whose tag gives its position.
            var positionTarget = -1
            val dragAdapter: VitruveDragAndDropAdapter?
            val viewSource = event.localState as View?
            val viewTarget: RecyclerView
            when (rView.id) {
                // A drop on any other view changes no list.
                R.id.frame_layout_item_metrics_exercise,
                mainMetricDropTextViewId,
                secondaryMetricDropTextViewId,
                mainMetricRecyclerViewId,
                secondaryMetricRecyclerViewId,
                availableMetricsRecyclerViewId -> {
                    // A drop on a list's empty label is sent to that list's RecyclerView, found
                    // from the root view.
                    viewTarget = if (rView.id == mainMetricDropTextViewId || rView.id == mainMetricRecyclerViewId) {
                        rView.rootView.findViewById<View>(mainMetricRecyclerViewId) as RecyclerView
                    } else {
                        if (rView.id == secondaryMetricDropTextViewId || rView.id == secondaryMetricRecyclerViewId)
                            rView.rootView.findViewById<View>(secondaryMetricRecyclerViewId) as RecyclerView
                        else
                            if (rView.id == availableMetricsRecyclerViewId)
                                rView.rootView.findViewById<View>(availableMetricsRecyclerViewId) as RecyclerView
                            else {
                                // A row frame's tag is its adapter position, and its parent is the
                                // list that holds it.
                                positionTarget = rView.tag as Int
                                rView.parent as RecyclerView
                            }
                    }

                    if (viewSource != null) {
                        // The dragged view must sit directly in a RecyclerView and carry its
                        // position as an Int tag.
                        val viewSourceParent = viewSource.parent as RecyclerView
                        dragAdapter = viewSourceParent.adapter as VitruveDragAndDropAdapter?
                        val positionSource = viewSource.tag as Int
                        val trainingMetricSource:
                                TrainingMetric? = dragAdapter?.list?.get(positionSource)

                        // Reset on every drop. The available list has no limit, so it stays true
                        // there.
                        canAddItem = true
                        if (viewTarget.id == mainMetricRecyclerViewId) {
                            if (viewTarget.adapter?.itemCount != null) {
                                // For example, 0 items gives 0 < 1, so the item is added; 1 item
                                // gives false, so the swap path runs.
                                canAddItem = viewTarget.adapter?.itemCount?:0 < 1
                            }
                        }

                        if (viewTarget.id == secondaryMetricRecyclerViewId) {
                            if (viewTarget.adapter?.itemCount != null) {
                                // The secondary list accepts a fourth metric only by a swap.
                                canAddItem = viewTarget.adapter?.itemCount?:0 < 3
                            }
                        }

                        // Fatigue is refused for the main list before any list is changed, and
                        // true is returned at once.
                        if(viewTarget.id == mainMetricRecyclerViewId && trainingMetricSource == TrainingMetric.FATIGUE){
                            Toast.makeText(
                                    viewTarget.context,
                                    viewTarget.context.getString(R.string.vitruve_cne_message_fatigue_no_allowed),
                                    Toast.LENGTH_SHORT
                            ).show()
                            return true
                        }


                        if (canAddItem) {
                            val sourceList = dragAdapter?.list
                            // For example, dragging B from available [A, B, C] into secondary [X]
                            // gives available [A, C] and secondary [X, B]. If source and target
                            // are the same list, the metric moves to that list's end.
                            sourceList?.removeAt(positionSource)
                            sourceList?.let { dragAdapter?.updateList(it) }
                            dragAdapter?.notifyDataSetChanged()

                            val targetAdapter = viewTarget.adapter as VitruveDragAndDropAdapter?
                            val targetList = targetAdapter?.list
                            if (trainingMetricSource != null) {
                                targetList?.add(trainingMetricSource)
                            }
                            targetList?.let { targetAdapter?.updateList(it) }
                            targetAdapter?.notifyDataSetChanged()

                            dragAdapter?.notifyDataSetChanged()

                            listener.updateMetricData()
                        } else {
                            // A drop on a full list or its empty label, not on a row, is taken as
                            // a drop on the list's last row, so the metric is swapped in as below.
                            if (positionTarget < 0) positionTarget = (viewTarget.adapter?.itemCount ?: 0) - 1

                            // Remove from to drag origin
                            val originListMetrics = dragAdapter?.list
                            originListMetrics?.removeAt(positionSource)
                            originListMetrics?.let { dragAdapter?.updateList(it) }
                            dragAdapter?.notifyDataSetChanged()

                            var targetItemMetric: TrainingMetric?
                            //Remove metric and added to final list
                            val targetAdapter = viewTarget.adapter as VitruveDragAndDropAdapter?
                            val targetList = targetAdapter?.list

                            // When the target is full and the drop lands on a row (or on the list),
                            // the two metrics swap. For example, with main [A], dropping B from the
                            // available list onto row 0 gives main [B], and A is appended to the
                            // available list.
                            if (positionTarget >= 0) {
                                // A drop into the same full list reorders it. For example,
                                // secondary [A, B, C] with A dropped on row 2 becomes [B, C] after
                                // the removal, then [B, C, A].
                                if (targetAdapter == dragAdapter) {
                                    if (trainingMetricSource != null) {
                                        targetList?.add(positionTarget, trainingMetricSource)
                                    }
                                } else {
                                    // With different lists, the row at positionTarget is saved,
                                    // the new metric is inserted before it, and the shifted old
                                    // metric at positionTarget + 1 is removed. For example, full
                                    // secondary [X, Y, Z] with W dropped on row 1 gives [X, W, Z],
                                    // and Y is appended to W's source list.
                                    targetItemMetric = targetList?.get(positionTarget)
                                    if (trainingMetricSource != null) {
                                        targetList?.add(positionTarget, trainingMetricSource)
                                    }
                                    targetList?.removeAt(positionTarget + 1)

                                    if (targetItemMetric != null) {
                                        dragAdapter?.list?.apply { add(targetItemMetric) }?.let {
                                            dragAdapter?.updateList(it)
                                        }
                                    }
                                }
                            }
                            // The target is notified only after both lists have been edited, so
                            // each redraw shows the final order.
                            targetList?.let { targetAdapter?.updateList(it) }
                            targetAdapter?.notifyDataSetChanged()

                            dragAdapter?.notifyDataSetChanged()


                            listener.updateMetricData()
                        }
                    }
                }
            }//close when

        }//close if isDrop


        // This runs for every event, including DRAG_ENDED, so a drag that ends without a drop
        // shows the dragged row again.
        if (!isDropped && event.localState != null) {
            (event.localState as View).visibility = View.VISIBLE
        }

        // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
        // remaining events of the drag.
        return true
    }
}//End of Class: VitruveDragMetricsListener(private val listener: VitruveDragAndDropListener): View.OnDragListener
