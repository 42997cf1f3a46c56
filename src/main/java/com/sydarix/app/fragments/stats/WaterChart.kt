/*
 * Draws a water intake chart on top of BaseChartFragment, plotting the water series together with
 * a dotted target series on the left axis. onCreate sets the title and the "water" chart type
 * before the view exists. onViewCreated subscribes to both the daily and the weekly water
 * LiveData, and isWeek() decides which of the two is allowed to update the chart.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class WaterChart : BaseChartFragment() {
    /**
     * Last accepted water map, kept so each redraw rebuilds both series from the stored state.
     */
    private var water: Map<Int, Float> = emptyMap()
    private var target: Map<Int, Float> = emptyMap()

    companion object {
        @JvmStatic
        fun newInstance(): WaterChart {
            return WaterChart()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.water_intake))
        setChartType("water")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dailyWater.observe(viewLifecycleOwner, Observer {
            // Nulls are ignored, and so are daily updates while isWeek() returns true; only the
            // source matching the current mode replaces the water map.
            if (it != null && !isWeek()){
                water = it
                updateChartData(getWaterData(water), getTargetData(target))
            }
        })

        viewModel.weeklyWater.observe(viewLifecycleOwner, Observer {
            if (it != null && isWeek()){
                water = it
                updateChartData(getWaterData(water), getTargetData(target))
            }
        })
    }

    private fun getWaterData(data: Map<Int, Float>) = EntryObject(
            data = data,
            name = getString(R.string.water),
            label = getString(R.string.water_ml_bird),
            color = ContextCompat.getColor(requireContext(), R.color.colorBlue)
    )
    private fun getTargetData(data: Map<Int, Float>) = EntryObject(
            data = data,
            name = "Target (gm/bird)",
            label = "",
            color = ContextCompat.getColor(requireContext(), R.color.colorStandard),
            axis = YAxis.AxisDependency.LEFT,
            isDotted = true
    )
}
