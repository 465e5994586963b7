/*
 * Links RecyclerView swiping to a removal callback. ItemTouchHelper calls onSwiped once a row is
 * swiped off, and that passes the row's view holder to the RemoveItemOnSwipe target. On each frame
 * of the swipe it calls onChildDraw, which paints the strip the row uncovers. Dragging is off,
 * through the zero drag flags and an onMove that returns false.
 */
package su.selralia.forestplaces.ui

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe-to-delete for the places and tracks lists: draws [background] and [icon] under the row
 * being swiped in [swipeDirs] and hands the swiped row to [target].
 */
class ItemSwipeHelperCallback(
    private val icon: Drawable?,
    private val background: ColorDrawable,
    private val target: RemoveItemOnSwipe,
    swipeDirs: Int
) : ItemTouchHelper.SimpleCallback(0, swipeDirs) {

    interface RemoveItemOnSwipe {
        fun removeCurrentItem(viewHolder: RecyclerView.ViewHolder)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        target.removeCurrentItem(viewHolder)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        val item = viewHolder.itemView
        // At rest nothing is uncovered, so drawing stops after the superclass has placed the row.
        if (dX == 0f) return
        // Centres the icon vertically and keeps the same gap from the row's side edge; for
        // example, a 120 px row with a 48 px icon gives a margin of 36.
        val margin = if (icon == null) 0 else (item.height - icon.intrinsicHeight) / 2
        // A positive dX is a swipe to the right, so the strip grows from the left edge by dX
        // pixels.
        if (dX > 0) {
            background.setBounds(item.left, item.top, item.left + dX.toInt(), item.bottom)
            icon?.setBounds(item.left + margin, item.top + margin,
                item.left + margin + icon.intrinsicWidth, item.bottom - margin)
        } else {
            // A negative dX grows the strip leftwards from the right edge, and the icon is pinned
            // to that edge.
            background.setBounds(item.right + dX.toInt(), item.top, item.right, item.bottom)
            icon?.setBounds(item.right - margin - icon.intrinsicWidth, item.top + margin,
                item.right - margin, item.bottom - margin)
        }
        background.draw(c)
        icon?.draw(c)
    }
}
