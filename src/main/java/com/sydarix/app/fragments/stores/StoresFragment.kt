package com.sydarix.app.fragments.stores

import androidx.fragment.app.Fragment
import com.sydarix.app.data.models.Store

/**
 * The farm's stores. The stores feature is unfinished: only the listener that
 * StoresRecyclerViewAdapter reports a tapped store to is declared.
 */
class StoresFragment : Fragment() {

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Store)
    }
}
