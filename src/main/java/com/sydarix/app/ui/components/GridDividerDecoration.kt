/*
 * Reserves a strip of thickness pixels right of and below each grid cell in getItemOffsets, then
 * paints those same strips in onDraw. Both passes must use the same last-column and last-row
 * tests, and both read the span count and item count again on every pass.
 */
package com.sydarix.app.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws thin lines between the cells of a grid: one below every row but the last and one right of
 * every column but the last, so the outer edge of the grid stays open.
 */
class GridDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * One density-independent pixel, at least one real pixel.
     */
    private val thickness = Math.max(1, context.resources.displayMetrics.density.toInt())
    private val paint = Paint().apply { color = DIVIDER_COLOR }

    /**
     * Views with no adapter position, such as ones being removed, get no offset. Example with 3
     * spans and 7 items: positions 2 and 5 get no right gap, and only position 6 is in the last
     * row (6 / 3 == 6 / 3), so only it gets no bottom gap.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val spans = spanCount(parent)
        val count = state.itemCount
        outRect.right = if (isLastColumn(position, spans)) 0 else thickness
        outRect.bottom = if (isLastRow(position, spans, count)) 0 else thickness
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val spans = spanCount(parent)
        val count = state.itemCount
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            // The vertical strip reaches down to bottom + thickness, so it meets the horizontal
            // strip and fills the corner where the two cross.
            if (!isLastColumn(position, spans)) {
                canvas.drawRect(
                    child.right.toFloat(), child.top.toFloat(),
                    (child.right + thickness).toFloat(), (child.bottom + thickness).toFloat(), paint
                )
            }
            if (!isLastRow(position, spans, count)) {
                canvas.drawRect(
                    child.left.toFloat(), child.bottom.toFloat(),
                    (child.right + thickness).toFloat(), (child.bottom + thickness).toFloat(), paint
                )
            }
        }
    }

    /**
     * Any other layout manager counts as one column, so no cell gets a right gap and only the last
     * item lacks a bottom line.
     */
    private fun spanCount(parent: RecyclerView): Int =
        (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1

    private fun isLastColumn(position: Int, spans: Int) = (position + 1) % spans == 0

    /**
     * Rows come from integer division, which matches the layout only while each item takes one
     * span.
     */
    private fun isLastRow(position: Int, spans: Int, count: Int) =
        position / spans == (count - 1) / spans

    companion object {
        private const val DIVIDER_COLOR = 0xFFE0E0E0.toInt()
    }
}
