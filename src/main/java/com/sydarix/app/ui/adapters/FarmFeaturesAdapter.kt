/*
 * Lists farm features as rows with an icon and a name, and passes a tapped feature to the optional
 * listener. Each bound row stores its FeatureItem in the view tag. A single shared click listener
 * reads that tag back, so one listener object serves every row.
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
import com.sydarix.app.fragments.farm.FarmFragment

class FarmFeaturesAdapter(private val mValues: List<Features.FeatureItem>, private val mListener: FarmFragment.OnListFragmentInteractionListener?) : RecyclerView.Adapter<FarmFeaturesAdapter.ViewHolder>() {
    /**
     * One listener shared by all rows; the cast relies on the tag set in onBindViewHolder, and
     * with a null listener clicks do nothing.
     */
    private val mOnClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val item = view.tag as Features.FeatureItem
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_farm, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mContentView.text = item.name
        holder.mIcon.setImageResource(item.icon)
        with(holder.mView) {
            // Set on every bind so that a recycled view reports the item it now shows, not the
            // previous one.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = mView.findViewById(R.id.feature_name)
        val mIcon: ImageView = mView.findViewById(R.id.farm_feature_icon)
        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
