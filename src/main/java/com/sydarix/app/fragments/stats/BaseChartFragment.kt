/*
 * Draws a line chart of per-day or per-week series held in a BatchViewModel and lets the user open
 * or close a full-screen copy of it. onCreate gets the view model and notes whether the host is
 * the full-screen activity. onViewCreated then observes the batch, the week flag and the day and
 * week index lists; each index list that matches the current mode restyles the axes and binds the
 * chart to a single LineData. Subclasses fill that LineData through updateChartData, which
 * replaces every series and redraws. The week flag, stored by its observer, decides which lists
 * the other observers act on.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.utils.EntryXComparator
import com.sydarix.app.R
import com.sydarix.app.activities.FullscreenStatsActivity
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.ViewModelFactory
import java.util.Collections

/**
 * Base for the statistics line charts. Subclasses set the title and chart type in onCreate, before
 * the view exists, and push series through updateChartData.
 */
open class BaseChartFragment : Fragment() {
    /**
     * Scoped to the activity, so every fragment of the same activity that asks for BatchViewModel
     * gets this same instance; it is set in onCreate, and reading it earlier throws.
     */
    protected lateinit var viewModel: BatchViewModel
    /**
     * The one LineData that initChart binds to the chart; updateChartData clears and refills it in
     * place, so new series appear without binding the chart again.
     */
    private val lineData = LineData()
    /**
     * Copied from viewModel.isWeek; it picks "Week" or "Day" labels and decides which index lists
     * and subclass data observers take effect.
     */
    private var isWeek = false

    protected fun isWeek() = isWeek

    protected fun setWeek(week: Boolean) {
        isWeek = week
    }

    private var chartTitle = ""

    protected fun getChartTitle() = chartTitle

    protected fun setChartTitle(title: String) {
        chartTitle = title
    }

    /**
     * Always true here, so grid lines follow the left axis and x axis; the right axis grid also
     * needs enableRightAxis.
     */
    private val gridLines = true

    private var enableRightAxis = false
    /**
     * Stays "0" until the batch observer delivers a non-null batch; it is passed to the
     * full-screen activity.
     */
    private var batchId = "0"
    private var chartType = ""
    private var fullScreen = false

    protected fun getEnableRightAxis() = enableRightAxis

    protected fun setEnableRightAxis(isEnabled: Boolean) {
        enableRightAxis = isEnabled
    }

    protected fun getBatchId() = batchId

    protected fun setBatchId(id: String) {
        batchId = id
    }

    protected fun getChartType() = chartType

    protected fun setChartType(type: String) {
        chartType = type
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel =
            ViewModelProvider(
                requireActivity(),
                ViewModelFactory.BatchViewModelFactory(RepositoryUtils.getStatisticsDataSource(requireContext()))
            ).get(BatchViewModel::class.java)
        // Fixed for the fragment's life; it picks the button icon and whether a click finishes
        // this activity or opens a new one.
        fullScreen = activity is FullscreenStatsActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.chart_title).text = chartTitle

        requireView().findViewById<ImageButton>(R.id.full_screen).apply {
            setImageResource(
                if (fullScreen) {
                    R.drawable.ic_action_full_screen_exit
                } else {
                    R.drawable.ic_action_full_screen
                }
            )
            setOnClickListener {
                if (fullScreen) {
                    activity?.finish()
                } else {
                    openFullScreen()
                }
            }
        }

        // A null batch keeps the previous id.
        viewModel.batch.observe(viewLifecycleOwner) { batch ->
            if (batch != null) {
                batchId = batch.id
            }
        }

        viewModel.isWeek.observe(viewLifecycleOwner) { isWeek ->
            this.isWeek = isWeek
        }

        // For example, days [0, 1, 2] give x labels "Day 1", "Day 2" and "Day 3".
        viewModel.days.observe(viewLifecycleOwner) { days ->
            if (days != null && !isWeek()) {
                initChart(days)
            }
        }

        // In week mode the weeks list supplies the labels instead, read as "Week n".
        viewModel.weeks.observe(viewLifecycleOwner) { weeks ->
            if (isWeek()) {
                initChart(weeks!!)
            }
        }
    }

    /**
     * The list only supplies x-axis labels, and the plotted series come from updateChartData. This
     * runs again on each matching emission, which restyles the axes and rebinds the same lineData.
     */
    private fun initChart(days: List<Int>) {
        val dates = days.map {
            "${if (isWeek) "Week" else "Day"} ${it + 1}"
        }

        requireView().findViewById<LineChart>(R.id.line_chart).apply {
            legend.textColor = ContextCompat.getColor(requireContext(), R.color.colorTextNormal)
        }
        with(requireView().findViewById<LineChart>(R.id.line_chart)) {
            description = Description().apply { text = "" }
        }
        with(requireView().findViewById<LineChart>(R.id.line_chart).xAxis) {
            position = XAxis.XAxisPosition.BOTTOM
            setDrawGridLines(gridLines)
            valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                    // The float is truncated, so 2.7 shows as dates[2]. Positions at or past the
                    // end of the list, or below zero, get an empty label.
                    return if (value.toInt() in dates.indices) dates[value.toInt()] else ""
                }
            }
            textColor = ContextCompat.getColor(requireContext(), R.color.colorTextNormal)
        }
        with(requireView().findViewById<LineChart>(R.id.line_chart).axisLeft) {
            setDrawGridLines(gridLines)
            // "%.0f" rounds to whole numbers, so 12.6 shows as 13.
            valueFormatter = IAxisValueFormatter { value, _ -> String.format("%.0f", value) }
            textColor = ContextCompat.getColor(requireContext(), R.color.colorTextNormal)
        }
        with(requireView().findViewById<LineChart>(R.id.line_chart).axisRight) {
            // The right axis line, labels and grid appear only when a subclass enabled them; its
            // formatter and colour are still set so they apply once it is shown.
            setDrawAxisLine(enableRightAxis)
            setDrawLabels(enableRightAxis)
            setDrawGridLines(gridLines && enableRightAxis)
            valueFormatter = IAxisValueFormatter { value, _ -> String.format("%.0f", value) }
            textColor = ContextCompat.getColor(requireContext(), R.color.colorTextNormal)
        }

        requireView().findViewById<LineChart>(R.id.line_chart).data = lineData
        requireView().findViewById<LineChart>(R.id.line_chart).invalidate()
    }

    protected fun updateChartData(vararg data: EntryObject) {
        // One list per argument, even when it ends up empty, so entries[i] lines up with data[i]
        // below.
        val entries: MutableList<MutableList<Entry>> = mutableListOf()
        data.forEach { dataObject ->
            val dataSet = mutableListOf<Entry>()
            dataObject.data.forEach { (key, value) ->
                if (value > 0f) {
                    dataSet.add(Entry(key.toFloat(), value))
                }
            }
            entries.add(dataSet)
        }
        // Every earlier series is removed first, so each call replaces all series rather than
        // adding to them.
        lineData.clearValues()
        for (i in entries.indices) {
            // A series with no positive values adds no data set and leaves its axis caption
            // unchanged.
            if (entries[i].isEmpty()) continue
            val current = data[i]
            val dataSet = getDataSet(entries[i], current.name, current.label, current.color, current.axis, current.isDotted)
            lineData.addDataSet(dataSet)
        }
        lineData.notifyDataChanged()
        // The chart must recompute from the changed data before the redraw, or it keeps its old
        // bounds.
        requireView().findViewById<LineChart>(R.id.line_chart).notifyDataSetChanged()
        requireView().findViewById<LineChart>(R.id.line_chart).invalidate()
    }

    data class EntryObject(
        val data: Map<Int, Float>,
        val name: String,
        val label: String,
        @ColorInt val color: Int,
        val axis: YAxis.AxisDependency = YAxis.AxisDependency.LEFT,
        val isDotted: Boolean = false
    )

    private fun getDataSet(
        list: MutableList<Entry>,
        name: String,
        label: String,
        @ColorInt color: Int,
        axis: YAxis.AxisDependency,
        isDotted: Boolean = false
    ) = LineDataSet(list, name).apply {
        /**
         * Entries arrive in the map's iteration order, and sorting by x keeps the line drawn from
         * left to right.
         */
        Collections.sort(list, EntryXComparator())
        this.color = color
        mode = LineDataSet.Mode.LINEAR
        setDrawValues(false)
        setDrawCircles(!isDotted)
        setDrawCircleHole(false)
        circleColor = color
        axisDependency = axis
        /**
         * A dotted series uses dashes 10 long with gaps of 5 and no circles.
         */
        if (isDotted) enableDashedLine(10f, 5f, 0f)

        /**
         * Each series writes its label under the axis it uses; when several series share an axis,
         * the last one added sets the caption.
         */
        if (axis == YAxis.AxisDependency.LEFT) {
            requireView().findViewById<TextView>(R.id.left_label).text = label
        } else {
            requireView().findViewById<TextView>(R.id.right_label).text = label
        }
    }

    private fun openFullScreen() {
        // With no chart type set, for example a plain newInstance(), the button does nothing.
        if (chartType.isNotEmpty()) {
            FullscreenStatsActivity.start(requireContext(), batchId, chartType)
        }
    }

    companion object {
        @JvmStatic fun newInstance() = BaseChartFragment()
    }
}
