/*
 * Shows batches in sticky sections: each key of the map becomes one section with a header, and the
 * batches in that key's list become its rows. Section index i always resolves through
 * mCategories[i] into the map, so the key list and the map must be replaced together, as
 * updateData does before it notifies. Section order follows the map's own key order. Tapping a row
 * hands its Batch to the listener.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.sydarix.app.R
import com.sydarix.app.data.models.Batch
import com.sydarix.app.fragments.batch.BatchListFragment
import com.sydarix.app.utils.DateUtils

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * [RecyclerView.Adapter] that can display a [Batch] and makes a call to the
 * specified [com.sydarix.app.fragments.batch.BatchListFragment.OnBatchListInteractionListener].
 */
class BatchSectionedAdapter(
    private var mBatches: Map<String, List<Batch>>?,
    private val mListener: BatchListFragment.OnBatchListInteractionListener
) : SectioningAdapter() {
    /**
     * Snapshot of the map keys that fixes section order; the !! means the adapter cannot be
     * constructed with a null map.
     */
    private var mCategories: MutableList<String> = ArrayList(mBatches!!.keys)
    /**
     * The ghost header is a blank, full-width, wrap-content view with no content of its own.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        return mCategories.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        val key = mCategories[sectionIndex]
        // If the section's key is no longer in the map, error("") throws an IllegalStateException
        // rather than reporting zero rows.
        return mBatches!![key]?.size ?: error("")
            }

    override fun onCreateHeaderViewHolder(
        parent: ViewGroup,
        headerType: Int
    ): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.section_header_item, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_batch, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(
        viewHolder: SectioningAdapter.HeaderViewHolder?,
        sectionIndex: Int,
        headerType: Int
    ) {
        val holder = viewHolder as HeaderViewHolder?
        val key = mCategories[sectionIndex]
        // A key equal to "Closed" in any case, e.g. "closed", gives "Closed Batches" with no
        // count; any other key shows its list size, e.g. three batches give "Active Batches ( 3
        // )".
        holder!!.titleTextView.text = if (key.equals("Closed", ignoreCase = true)) "Closed Batches" else "Active Batches ( ${mBatches!![key]!!.size} )"
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?,
        sectionIndex: Int,
        itemIndex: Int,
        itemType: Int
    ) {
        val holder = viewHolder as ItemViewHolder?
        val key = mCategories[sectionIndex]
        holder!!.bind(key, itemIndex)
    }

    /**
     * The map and key list are swapped before notifying, so section counts and lookups agree when
     * the rows rebind.
     */
    fun updateData(batches: Map<String, List<Batch>>) {
        mBatches = batches
        mCategories = ArrayList(batches.keys)
        notifyAllSectionsDataSetChanged()
    }

    /**
     * Every section, including an empty one, gets a header.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.expenses_header_title)
    }

    inner class ItemViewHolder(internal val mView: View) : SectioningAdapter.ItemViewHolder(mView),
        View.OnClickListener {
        /**
         * Set only in bind; the click listener is also attached there, so onClick always sees a
         * bound item.
         */
        internal lateinit var mItem: Batch
        private val mSupplierTextView: TextView
        private val mNameTextView: TextView
        internal val mDateTextView: TextView
        private val mTypeImage: ImageView

        fun bind(section: String, position: Int) {
            mItem = (mBatches!![section] ?: error(""))[position]
            // A batch with a null date throws here.
            mSupplierTextView.text = DateUtils.toAge(mItem.date!!)
            mDateTextView.text = mItem.supplier
            mNameTextView.text = mItem.name
            mView.setOnClickListener(this)
            // Matching is exact and case-sensitive: "Layers" and "Broilers" get their own icons,
            // and any other value, including null, falls back to the chicken icon.
            val resource = if (mItem.type == "Layers") R.drawable.ic_type_eggs else if (mItem.type == "Broilers") R.drawable.ic_type_broiler else R.drawable.ic_type_chicken
            mTypeImage.setImageResource(resource)
        }

        override fun onClick(view: View) {
            mListener.onBatchListFragmentInteraction(mItem)
        }

        override fun toString(): String {
            return super.toString() + " '" + mNameTextView.text + "'"
        }

        /**
         * Runs once per holder to assign the views that were declared without initializers.
         */
        init {
            mSupplierTextView = mView.findViewById(R.id.batch_textView_supplier)
            mNameTextView = mView.findViewById(R.id.batch_textView_date)
            mDateTextView = mView.findViewById(R.id.batch_textView_quantity)
            mTypeImage = mView.findViewById(R.id.chicken_type_icon)
        }
    }
}
