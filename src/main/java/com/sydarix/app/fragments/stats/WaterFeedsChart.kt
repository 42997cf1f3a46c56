/*
 * Draws water and feed intake on one chart, with feeds tied to the right axis; onCreate turns that
 * axis on and sets the title and the "feeds-water" chart type. onViewCreated observes daily and
 * weekly versions of both series. Each observer stores its map and then redraws both series, so
 * the chart always pairs the newest water data with the newest feeds data.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class WaterFeedsChart : BaseChartFragment() {
    /**
     * Both maps start empty, so the first redraw passes an empty map for whichever series has not
     * yet arrived.
     */
    private var water = mapOf<Int, Float>()
    private var feeds = mapOf<Int, Float>()
    companion object {
        @JvmStatic
        fun newInstance(): WaterFeedsChart {
            return WaterFeedsChart()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.water_feeds_intake))
        setEnableRightAxis(true)
        setChartType("feeds-water")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.dailyFeeds.observe(viewLifecycleOwner, Observer {
            // isWeek() is read at each emission, so only the daily observers take effect while it
            // returns false and only the weekly ones while it returns true; nulls never replace a
            // stored map.
            if (it != null && !isWeek()){
                feeds = it
                updateChartData(getWaterEntryObject(water), getFeedsEntryObject(feeds))
            }
        })

        viewModel.dailyWater.observe(viewLifecycleOwner, Observer {
            if (it != null && !isWeek()){
                water = it
                updateChartData(getWaterEntryObject(water), getFeedsEntryObject(feeds))
            }
        })

        viewModel.weeklyFeeds.observe(viewLifecycleOwner, Observer {
            if (it != null && isWeek()){
                feeds = it
                updateChartData(getWaterEntryObject(water), getFeedsEntryObject(feeds))
            }
        })

        viewModel.weeklyWater.observe(viewLifecycleOwner, Observer {
            if (it != null && isWeek()){
                water = it
                updateChartData(getWaterEntryObject(water), getFeedsEntryObject(feeds))
            }
        })
    }

    private fun getWaterEntryObject(data: Map<Int, Float>) = EntryObject(
            data = data,
            name = getString(R.string.water_intake),
            label = getString(R.string.water_ml_bird),
            color = ContextCompat.getColor(requireContext(), R.color.colorBlueDark)
    )

    /**
     * The right axis used here depends on setEnableRightAxis(true) from onCreate, while the water
     * series leaves axis at EntryObject's default.
     */
    private fun getFeedsEntryObject(data: Map<Int, Float>) = EntryObject(
            data = data,
            name = getString(R.string.feeds_intake),
            label = getString(R.string.feeds_gm_bird),
            color = ContextCompat.getColor(requireContext(), R.color.colorYellowDark),
            axis = YAxis.AxisDependency.RIGHT
    )

}
