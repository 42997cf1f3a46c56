/*
 * Plots egg counts on the left axis against feed intake on the right. Four observers, a daily and
 * a weekly source for each series, store the latest non-null map in the matching field and redraw
 * from both fields, so a series not yet received is drawn empty. Daily sources are dropped while
 * isWeek() is true and weekly ones otherwise, so only the current period's data reaches the
 * fields.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class EggsFeedsChart : BaseChartFragment() {

    /**
     * Both maps start empty and are overwritten, never merged, by each accepted update.
     */
    private var feeds: Map<Int, Float> = mapOf()
    private var eggs: Map<Int, Float> = mapOf()

    companion object {
        @JvmStatic
        fun newInstance(): EggsFeedsChart {
            return EggsFeedsChart()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.eggs_feeds))
        setEnableRightAxis(true)
        setChartType("eggs-feeds")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.dailyFeeds.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || isWeek()) {
                return@Observer
            }

            feeds = values
            updateChartData(getEggsEntryObject(eggs), getFeedsEntryObject(feeds))
        })

        viewModel.dailyEggs.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || isWeek()) {
                return@Observer
            }

            eggs = values
            updateChartData(getEggsEntryObject(eggs), getFeedsEntryObject(feeds))
        })

        // Weekly values replace a field only while isWeek() is true, so after a switch one field
        // can still hold the other period's map until its own weekly value arrives.
        viewModel.weeklyFeeds.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || !isWeek()) {
                return@Observer
            }

            feeds = values
            updateChartData(getEggsEntryObject(eggs), getFeedsEntryObject(feeds))
        })

        viewModel.weeklyEggs.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || !isWeek()) {
                return@Observer
            }

            eggs = values
            updateChartData(getEggsEntryObject(eggs), getFeedsEntryObject(feeds))
        })
    }

    private fun getEggsEntryObject(data: Map<Int, Float>): BaseChartFragment.EntryObject {
        return BaseChartFragment.EntryObject(
            data,
            getString(R.string.title_eggs),
            getString(R.string.title_eggs),
            ContextCompat.getColor(requireContext(), R.color.colorEggs),
            YAxis.AxisDependency.LEFT,
        )
    }

    /**
     * Right-axis series; unlike the eggs entry, its two label strings are different resources.
     */
    private fun getFeedsEntryObject(data: Map<Int, Float>): BaseChartFragment.EntryObject {
        return BaseChartFragment.EntryObject(
            data,
            getString(R.string.feeds_intake),
            getString(R.string.feeds_gm_bird),
            ContextCompat.getColor(requireContext(), R.color.colorYellowDark),
            YAxis.AxisDependency.RIGHT,
        )
    }
}
