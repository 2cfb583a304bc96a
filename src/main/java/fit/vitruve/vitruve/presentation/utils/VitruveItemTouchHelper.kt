/*
 * Turns a RecyclerView into a swipe-left-to-delete list. Only leftward swipes are enabled and
 * drags are refused. A finished swipe hands the row's adapter position to onSwipedAction. On each
 * draw frame, a red strip and a localized delete label are painted in the space the row uncovers.
 * onChildDraw lets the base class move the row first, then lays out the label with StaticLayout
 * and places it from the row's current x.
 */
package fit.vitruve.vitruve.presentation.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.presentation.utils.extensions.draw
import kotlin.math.ceil

/**
 * The SimpleCallback arguments are the drag directions (0, so none) and the swipe directions (LEFT
 * only), so onMove is never reached by a drag.
 */
class VitruveItemTouchHelper(
    private val context: Context,
    private val onSwipedAction: (Int) -> Unit,
): ItemTouchHelper.SimpleCallback(
    0,
    ItemTouchHelper.LEFT
) {
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
        // absoluteAdapterPosition is passed through unchecked, so the callback can receive
        // RecyclerView.NO_POSITION if the holder is no longer bound.
        val position = viewHolder.absoluteAdapterPosition
        onSwipedAction(position)
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // The base call translates the row by dX. What follows is drawn on the canvas beneath the
        // items, so it shows only where the row has slid away.
        super.onChildDraw(
            canvas,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )

        val view = viewHolder.itemView

        val deleteText = context.resources.getString(R.string.vitruve_delete_action)

        // Template for what the text will look like
        val deleteTextTemplate = TextPaint().apply {
            isAntiAlias = true
            // 16dp converted to pixels, for example 32px at density 2.0.
            textSize = 16f * context.resources.displayMetrics.density
            color = Color.WHITE
        }

        // How much width we will give the text
        val deleteTextStringSafeWidth = ceil(deleteTextTemplate.measureText(deleteText)).toInt()

        // Create the text as a drawable with a specific alignment and size
        val deleteTextRenderedLayoutBuilder = StaticLayout.Builder.obtain(
            deleteText,
            0, deleteText.count(),
            deleteTextTemplate,
            deleteTextStringSafeWidth,
        ).apply {
            setAlignment(Layout.Alignment.ALIGN_CENTER)
            setIncludePad(false)
        }
        val deleteTextRenderedLayout = deleteTextRenderedLayoutBuilder.build()

        // This is the vertical gap between the label and the row edges, and it is reused as
        // horizontal padding. A 100px row with a 40px label gives 30px.
        val deleteTextMargin = (view.height - deleteTextRenderedLayout.height) / 2f

        // Position to draw text from
        val deleteTextRenderedPositionY = view.top +
                (view.height / 2f) - (deleteTextRenderedLayout.height / 2f)
        // This uses the screen width, not the RecyclerView width. With width 1080, label 80 and
        // margin 30, the threshold is -140. At view.x -50 the label follows the row edge at
        // 1080-50+30=1060, partly off screen. At -300 or beyond it stops at 1080-140+30=970,
        // leaving 30px on its right.
        val deleteTextRenderedPositionX =
            // Current swipe distance
            (if (view.x > -(deleteTextRenderedLayout.width) - deleteTextMargin * 2f)
                // Take the swipe distance from the right
                (context.resources.displayMetrics.widthPixels.toFloat()) + view.x
            else // Take the swipe distance from the left, but wait for having something to show
                (context.resources.displayMetrics.widthPixels.toFloat()) +
                        // Right adjusted margin
                        (-(deleteTextRenderedLayout.width) - deleteTextMargin * 2f)) +
                    // Left adjusted margin
                    deleteTextMargin

        // Red background container
        val deleteBackground = ColorDrawable(Color.RED)

        // dX is negative only while the row moves left. The strip starts 20px left of the
        // uncovered edge so it tucks under the row. Any other dX gets empty bounds, so no red is
        // drawn.
        if (dX < 0) {
            deleteBackground.setBounds(
                view.right + dX.toInt() - 20,
                view.top,
                view.right,
                view.bottom
            )
        } else {
            deleteBackground.setBounds(0, 0, 0, 0)
        }
        deleteBackground.draw(canvas)

        // The label is drawn after the background so it sits on top of the red strip.
        deleteTextRenderedLayout.draw(
            canvas,
            deleteTextRenderedPositionX,
            deleteTextRenderedPositionY
        )
    }
}
