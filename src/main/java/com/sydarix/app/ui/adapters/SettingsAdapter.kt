/*
 * Shows a list of feature items as rows with a name and an icon, and passes the tapped row's item
 * to the optional listener. Each bind stores the item in the row view's tag, and one shared click
 * listener reads it back from there. The tag must therefore be set before a tap can reach that
 * listener.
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

class SettingsAdapter(
        private val mValues: List<Features.FeatureItem>,
        private val mListener: FarmFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    /**
     * One listener instance serves every row. It finds its item through the clicked view's tag,
     * not through an adapter position, so it needs no per-row state.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Features.FeatureItem
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.fragment_settings, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mContentView.setText(item.name)
        holder.mIcon.setImageResource(item.icon)
        with(holder.mView) {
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
            return super.toString() + " '" + mContentView.getText() + "'"
        }
    }
}
