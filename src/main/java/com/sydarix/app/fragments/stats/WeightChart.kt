/*
 * Draws a body weight chart with a target line, for either daily or weekly data depending on
 * isWeek(). onCreate sets the title and the "weight" chart type before the view exists.
 * onViewCreated then subscribes to view model streams tied to the view lifecycle. Each accepted
 * update stores its map in a field and rebuilds both series from both fields, so the series that
 * was not updated keeps its last values.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.github.mikephil.charting.components.YAxis
import com.sydarix.app.R

class WeightChart : BaseChartFragment() {


    /**
     * Only the daily target stream writes this field, so in week mode the target series reuses the
     * last daily target or stays empty.
     */
    private var targetWeight: Map<Int, Float> = emptyMap()
    private var weight: Map<Int, Float> = emptyMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChartTitle(getString(R.string.body_weight))
        setChartType("weight")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.weeklyWeight.observe(viewLifecycleOwner, Observer {
            // Null emissions, and emissions for the period mode that is not active, are dropped
            // and leave the chart unchanged.
            if (it != null && isWeek()) {
                weight = it
                updateChartData(getWeightData(this.weight), getTargetData(targetWeight))
            }
        })

        viewModel.dailyWeightTarget.observe(viewLifecycleOwner, Observer {
            if (it != null && !isWeek()) {
                targetWeight = it
                updateChartData(getWeightData(this.weight), getTargetData(targetWeight))
            }
        })

        viewModel.dailyWeight.observe(viewLifecycleOwner, Observer {
            if (it != null && !isWeek()) {
                weight = it
                updateChartData(getWeightData(this.weight), getTargetData(targetWeight))
            }
        })

    }

    /**
     * Builds the target series bound to the left axis; it is always passed to updateChartData
     * after the weight series.
     */
    private fun getTargetData(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data,
            getString(R.string.target_gm_bird),
            "",
            ContextCompat.getColor(requireContext(), R.color.colorStandard),
            YAxis.AxisDependency.LEFT,
            true
        )
    }

    private fun getWeightData(data: Map<Int, Float>): EntryObject {
        return EntryObject(
            data,
            getString(R.string.body_weight_gm),
            "",
            ContextCompat.getColor(requireContext(), R.color.colorGreenDark)
        )
    }

    companion object {
        @JvmStatic
        fun newInstance() = WeightChart()
    }
}
