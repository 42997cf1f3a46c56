/*
 * Is created with a batch's bird count and type, then receives each latest figure through its
 * setters as it loads. Every setter stores one value and redraws all tiles. At bind time each
 * tile's name chooses the figure it shows. The view's tag carries the item back to the shared
 * click listener.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.Features
import com.sydarix.app.R
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.fragments.batch.BatchHomeFragment
import com.sydarix.app.utils.DateUtils

/**
 * The record tiles of one batch, each with its latest figure. A tap reports the tile's item to the
 * listener, which opens the screen by the item's name.
 */
class BatchFeaturesAdapter(
    private val mValues: List<Features.FeatureItem>,
    private val mListener: BatchHomeFragment.OnFeaturesFragmentInteractionListener?,
    quantity: Int,
    private val type: String
) : RecyclerView.Adapter<BatchFeaturesAdapter.ViewHolder>() {

    /**
     * Until the first count arrives, every bird received is taken as alive.
     */
    private var remaining = quantity
    /**
     * Each figure reads 0 (for example "0.0 Kg") until its setter is called; age stays empty until
     * setBatch.
     */
    private var eggs = 0f
    private var water = 0f
    private var feeds = 0f
    private var weight = 0f
    private var age = ""

    private val mOnClickListener = View.OnClickListener { view ->
        val item = view.tag as Features.FeatureItem
        mListener?.onFeaturesFragmentInteraction(item)
    }

    fun setBatch(batch: Batch) {
        // A batch with no date leaves the Vaccination tile blank; otherwise DateUtils.toAge gives
        // the text shown.
        age = batch.date?.let { DateUtils.toAge(it) } ?: ""
        // Figures are only worked out when a tile is bound, so every setter redraws the whole list
        // to show the new value.
        notifyDataSetChanged()
    }

    fun setRemaining(remaining: Int) {
        this.remaining = remaining
        notifyDataSetChanged()
    }

    /**
     * A percentage, shown to one decimal place on the Eggs tile; for example, 87.26 shows as
     * "87.3%".
     */
    fun setEggsCount(percentage: Float) {
        eggs = percentage
        notifyDataSetChanged()
    }

    fun setWater(water: Float) {
        this.water = water
        notifyDataSetChanged()
    }

    /**
     * Shown in kilograms to one decimal place; for example, 12.34 shows as "12.3 Kg".
     */
    fun setFeeds(feeds: Float) {
        this.feeds = feeds
        notifyDataSetChanged()
    }

    /**
     * Shown rounded to whole grams; for example, 152.6 shows as "153 gm".
     */
    fun setWeight(weight: Float) {
        this.weight = weight
        notifyDataSetChanged()
    }

    /**
     * Broilers lay no eggs, so their Eggs tile shows no figure.
     */
    private fun figure(name: String): String = when (name) {
        "Mortality" -> "$remaining Birds"
        "Feeding" -> String.format("%.1f Kg", feeds)
        "Water" -> String.format("%.1f %s", water, PreferenceUtils.waterUnits)
        "Body Weight" -> String.format("%.0f gm", weight)
        "Eggs" -> if (type == "Broilers") "" else String.format("%.1f%%", eggs)
        "Vaccination" -> age
        else -> ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.batch_feature_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mNameView.text = item.name
        holder.mIcon.setImageResource(item.icon)
        // figure() matches on the tile's name, so a name it does not list gets empty text.
        holder.mValueView.text = figure(item.name)
        with(holder.mView) {
            // The tag keeps the item on the view, so one shared listener serves every tile without
            // looking up positions.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mNameView: TextView = mView.findViewById(R.id.batch_feature_name)
        val mValueView: TextView = mView.findViewById(R.id.batch_feature_value)
        val mIcon: ImageView = mView.findViewById(R.id.batch_feature_icon)
        override fun toString(): String {
            return super.toString() + " '" + mNameView.text + "'"
        }
    }
}
