/*
 * Plots feed intake together with a target series in one chart, without enabling the right axis.
 * Each observer keeps its latest non-null map in a field and redraws from both fields, so
 * whichever series has not arrived is drawn as an empty map. The target comes only from a daily
 * source, so while isWeek() is true it is never replaced and keeps its last daily values.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class FeedsChart : BaseChartFragment() {

    private var feeds: Map<Int, Float> = mapOf()
    private var target: Map<Int, Float> = mapOf()

    companion object {
        @JvmStatic
        fun newInstance(): FeedsChart {
            return FeedsChart()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.feeds_intake))
        setChartType("feeds")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Example: daily feeds arriving before the target draw feeds with an empty target; the
        // target observer then redraws both.
        viewModel.dailyFeeds.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || isWeek()) {
                return@Observer
            }

            feeds = values
            updateChartData(getFeedsData(feeds), getTargetData(target))
        })

        viewModel.dailyFeedsTarget.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || isWeek()) {
                return@Observer
            }

            target = values
            updateChartData(getFeedsData(feeds), getTargetData(target))
        })

        viewModel.weeklyFeeds.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || !isWeek()) {
                return@Observer
            }

            feeds = values
            updateChartData(getFeedsData(feeds), getTargetData(target))
        })
    }

    /**
     * No axis argument is passed, so the feed series uses whatever default EntryObject declares.
     */
    private fun getFeedsData(data: Map<Int, Float>): BaseChartFragment.EntryObject {
        return BaseChartFragment.EntryObject(
            data,
            getString(R.string.feeds),
            getString(R.string.feeds_gm_bird),
            ContextCompat.getColor(requireContext(), R.color.colorYellowDark),
        )
    }

    /**
     * Unlike the feed entry, this passes a literal first label, the left axis and an extra true
     * argument to EntryObject.
     */
    private fun getTargetData(data: Map<Int, Float>): BaseChartFragment.EntryObject {
        return BaseChartFragment.EntryObject(
            data,
            "Target (gm/bird)",
            "",
            ContextCompat.getColor(requireContext(), R.color.colorStandard),
            YAxis.AxisDependency.LEFT,
            true,
        )
    }
}
