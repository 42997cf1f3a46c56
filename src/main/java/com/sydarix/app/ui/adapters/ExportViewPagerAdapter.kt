/*
 * Supplies the two pages of the export flow to a ViewPager2. Page 0 selects a batch for the farm
 * id read from preferences, and page 1 shows the completion screen. Any other position falls back
 * to the batch page.
 */
package com.sydarix.app.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.fragments.export.ExportComplete
import com.sydarix.app.fragments.export.SelectBatchFragment

class ExportViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> SelectBatchFragment.newInstance(PreferenceUtils.getFarmId())
            1 -> ExportComplete.newInstance()
            else -> SelectBatchFragment.newInstance(PreferenceUtils.getFarmId())
        }
    }

    override fun getItemCount(): Int {
        return 2
    }
}
