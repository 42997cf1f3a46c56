/*
 * Feeds the deaths series to the base line chart. onCreate sets its title and chart type, and
 * onViewCreated adds observers for the daily and weekly death maps, each of which redraws only
 * while the shared week flag matches its period.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class DeathsChart : BaseChartFragment() {
    companion object {
        @JvmStatic fun newInstance() = DeathsChart().apply { }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here because the base class reads the title in onViewCreated and the chart type on
        // click.
        setChartTitle(getString(R.string.deaths))
        setChartType("deaths")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.dailyDeaths.observe(viewLifecycleOwner) { data ->
            if (data != null && !isWeek()) {
                updateChartData(getEntryObject(data))
            }
        }

        viewModel.weeklyDeaths.observe(viewLifecycleOwner) { data ->
            if (data != null && isWeek()) {
                updateChartData(getEntryObject(data))
            }
        }
    }

    /**
     * Builds one solid purple series on the left axis; the base class drops values that are not
     * positive and shows the second string as the left-axis caption.
     */
    private fun getEntryObject(data: Map<Int, Float>): EntryObject {
        return EntryObject(data, getString(R.string.deaths), getString(R.string.deaths_curled_birds),
            ContextCompat.getColor(requireContext(), R.color.colorPurple), YAxis.AxisDependency.LEFT, false)
    }
}
