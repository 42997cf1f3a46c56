/*
 * Plots egg counts on the left axis against hen-day values on the right in one chart. Each
 * observer stores its latest non-null map in a field and then redraws from both fields, so a
 * series that has not yet arrived is passed as an empty map. Daily observers ignore updates while
 * isWeek() is true, and the weekly one ignores them otherwise.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class EggsChart : BaseChartFragment() {

    private var eggs: Map<Int, Float> = mapOf()
    private var henDay: Map<Int, Float> = mapOf()

    companion object {
        @JvmStatic
        fun newInstance(): EggsChart {
            return EggsChart()
        }
    }

    /**
     * The lifecycle runs this before onViewCreated, so title, right axis and chart type are set
     * before any observer can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.egg_production))
        setEnableRightAxis(true)
        setChartType("eggs")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Example: if daily eggs arrive first, the chart gets eggs plus an empty hen-day series,
        // then redraws with both once hen-day values come.
        viewModel.dailyEggs.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || isWeek()) {
                return@Observer
            }

            eggs = values
            updateChartData(getEggsEntryObject(eggs), getHDEntryObject(henDay))
        })

        // henDay is only replaced here, so in week mode the hen-day series keeps its last daily
        // values or stays empty.
        viewModel.dailyHenDay.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || isWeek()) {
                return@Observer
            }

            henDay = values
            updateChartData(getEggsEntryObject(eggs), getHDEntryObject(henDay))
        })

        viewModel.weeklyEggs.observe(viewLifecycleOwner, Observer { values ->
            if (values == null || !isWeek()) {
                return@Observer
            }

            eggs = values
            updateChartData(getEggsEntryObject(eggs), getHDEntryObject(henDay))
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

    private fun getHDEntryObject(data: Map<Int, Float>): BaseChartFragment.EntryObject {
        return BaseChartFragment.EntryObject(
            data,
            getString(R.string.hen_day),
            getString(R.string.hen_day_percentage),
            ContextCompat.getColor(requireContext(), R.color.colorPurpleDark),
            YAxis.AxisDependency.RIGHT,
        )
    }
}
