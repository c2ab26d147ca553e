/*
 * RecyclerView and activity helpers for list layout. One draws a supplied drawable as a divider
 * between vertical rows, and the other converts dp to pixels using display density.
 */
package org.rennodor.scanshop.util

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.addDivider(drawable: Drawable) {
  // Replaces any existing layout manager with a vertical, non-reversed one, so the decoration's
  // orientation always matches.
  layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
  addItemDecoration(object : DividerItemDecoration(context, (layoutManager as LinearLayoutManager).orientation) {
    private val divider = drawable

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
      val left = parent.paddingLeft
      val right = parent.width - parent.paddingRight

      parent.childCount.let {
        // Stops before the last child, so four visible rows get three dividers and none is drawn
        // under the final row.
        for (i in 0 until it - 1) {
          val child = parent.getChildAt(i)
          val params = child.layoutParams as RecyclerView.LayoutParams
          val top = child.bottom + params.bottomMargin
          val bottom = top + divider.intrinsicHeight
          divider.setBounds(left, top, right, bottom)
          divider.draw(c)
        }
      }
    }
  })
}

fun AppCompatActivity.dpToPx(dp: Int): Int {
  val displayMetrics = this.resources.displayMetrics
  // Truncates toward zero: 10 dp at density 2.625 is 26.25 and becomes 26.
  return (dp * displayMetrics.density).toInt()
}
