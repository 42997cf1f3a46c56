/*
 * Shows a list of Store items in a RecyclerView, with one inflated row per item showing its id and
 * name. A single click listener, built once in init, is shared by every row. onBindViewHolder puts
 * the row's Store in the view tag, and the listener reads it back to report the tapped store to
 * the optional interaction listener.
 */
package com.sydarix.app.fragments.stores

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.models.Store

class StoresRecyclerViewAdapter(
    private val mValues: List<Store>,
    private val mListener: StoresFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<StoresRecyclerViewAdapter.ViewHolder>() {

    /**
     * This listener is shared by all rows. The cast of the tag to Store requires that every
     * clicked view has been bound by onBindViewHolder. When mListener is null, clicks do nothing.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Store
            // Notify the listener that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_stores, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mIdView.text = item.id
        holder.mContentView.text = item.name

        // The tag is set again on every bind, so a recycled row reports the item it now shows
        // rather than the one it showed before.
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * The views are looked up once per holder and reused across binds.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(R.id.item_number)
        val mContentView: TextView = mView.findViewById(R.id.content)

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
