/*
 * Plots feed intake against body weight on two Y axes, for either days or weeks as chosen by
 * isWeek(). onCreate enables the right axis, which the weight series uses, and tags the chart
 * "feeds-weight". Four observers, one for each stream and period, keep the feeds and weight fields
 * current. Each accepted value triggers a full redraw from both fields, with feeds always passed
 * first.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class WeightFeedsChart : BaseChartFragment() {

    /**
     * Both maps start empty, so a redraw before the other stream has delivered shows one filled
     * series and one empty one.
     */
    private var feeds: Map<Int, Float> = emptyMap()
    private var weight: Map<Int, Float> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.body_weight_feeds))
        setEnableRightAxis(true)
        setChartType("feeds-weight")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Daily streams apply only when isWeek() is false, and weekly streams only when it is
        // true; null values are skipped. After a mode change the fields still hold the other
        // period's data until a matching stream emits.
        viewModel.dailyFeeds.observe(viewLifecycleOwner, Observer {
            if (it != null && !isWeek()) {
                feeds = it
                updateChartData(
                    getFeedsEntryObject(feeds),
                    getWeightEntryObject(weight)
                )
            }
        })

        viewModel.dailyWeight.observe(viewLifecycleOwner, Observer {
            if (it != null && !isWeek()) {
                weight = it
                updateChartData(
                    getFeedsEntryObject(feeds),
                    getWeightEntryObject(weight)
                )
            }
        })


        viewModel.weeklyFeeds.observe(viewLifecycleOwner, Observer {
            if (it != null && isWeek()) {
                feeds = it
                updateChartData(
                    getFeedsEntryObject(feeds),
                    getWeightEntryObject(weight)
                )
            }
        })

        viewModel.weeklyWeight.observe(viewLifecycleOwner, Observer {
            if (it != null && isWeek()) {
                weight = it
                updateChartData(
                    getFeedsEntryObject(feeds),
                    getWeightEntryObject(weight)
                )
            }
        })

    }

    /**
     * Weight is bound to the right axis, which onCreate enabled, while feeds stay on the left, so
     * the two series are scaled separately.
     */
    private fun getWeightEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data,
            getString(R.string.body_weight),
            getString(R.string.body_weight_gm),
            ContextCompat.getColor(requireContext(), R.color.colorGreenDark),
            YAxis.AxisDependency.RIGHT
        )
    }

    private fun getFeedsEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data,
            getString(R.string.feeds_intake),
            getString(R.string.feeds_gm_bird),
            ContextCompat.getColor(requireContext(), R.color.colorYellowDark),
            YAxis.AxisDependency.LEFT
        )
    }

    companion object {
        @JvmStatic
        fun newInstance() = WeightFeedsChart()

    }
}
