package com.sydarix.app.ui.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Rows for the option pickers: one text row per entry, in the array's order, so a row position
 * indexes the array it was built from.
 */
class OptionsAdapter(private val context: Context?, private var options: Array<String>) : BaseAdapter() {

    override fun getCount(): Int = options.size

    override fun getItem(position: Int): String = options[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as TextView?
            ?: LayoutInflater.from(context ?: parent.context)
                .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        row.text = options[position]
        return row
    }

    /**
     * Shows the given options in place of the current ones. Callers pass the whole list each
     * time it loads, so positions keep matching their own list.
     */
    fun addItems(items: Array<String>) {
        options = items
        notifyDataSetChanged()
    }
}
