/*
 * Shows the statistics for one batch by observing many LiveData streams on a BatchViewModel and
 * writing each value into its own view. onCreate gets the view model from the activity scope,
 * built from a statistics data source, and onViewCreated then registers every observer against
 * viewLifecycleOwner, so updates stop when the view is destroyed. Sales and expenditure are kept
 * in fields so that whichever arrives second can still compute profit through showProfit. Batch
 * counts go to showMortality, which fills the death figures and a pie chart, and the batch type
 * decides which extra card is shown.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.sydarix.app.R
import com.sydarix.app.data.StatisticsDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class StatisticsFragment : BaseFragment() {
    /**
     * Starts as today's date and is replaced by the batch's date when a non-null batch arrives.
     */
    private var mDate: String = DateUtils.today()
    /**
     * Sales and expenditure are cached so each observer can pass both to showProfit; until the
     * other stream emits, its value stays 0, e.g. sales 500 first gives profit 500, then
     * expenditure 200 gives 300.
     */
    private var totalSale: Float = 0f
    private var totalExpenditure: Float = 0f
    /**
     * Holds the latest sold count, with null treated as 0, and is written only by the sold
     * observer.
     */
    private var sold: Int = 0
    /**
     * Assigned in onCreate, which runs before onViewCreated registers the observers, so it is set
     * by the time they use it.
     */
    private lateinit var viewModel: BatchViewModel
    /**
     * Assigned only when a non-null batch is observed; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var batch: Batch

    companion object {
        private const val ARG_BATCH_ID = "batch_id"
        /**
         * Stores the batch id in the fragment arguments under ARG_BATCH_ID, which the framework
         * restores when it recreates the fragment.
         */
        fun newInstance(batchId: String): StatisticsFragment {
            val fragment: StatisticsFragment = StatisticsFragment()
            val args: Bundle = Bundle()
            args.putString(ARG_BATCH_ID, batchId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataSource: StatisticsDataSource =
            RepositoryUtils.getStatisticsDataSource(requireContext())
        val viewModelFactory: ViewModelProvider.Factory = ViewModelFactory.BatchViewModelFactory(dataSource)
        // Scoped to the hosting activity, so fragments in the same activity share one instance,
        // and the factory is used only when that instance is first created.
        viewModel = ViewModelProvider(
            requireActivity(),
            viewModelFactory
        )[BatchViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_statistics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.batch.observe(viewLifecycleOwner, Observer { batch: Batch? ->
            if (batch != null) {
                this.batch = batch
                // The !! throws if the observed batch has a null date.
                mDate = batch.date!!
                // The comparison is exact and case-sensitive; any other type, including null,
                // shows the eggs card instead. The code here only makes these cards visible and
                // never hides them again.
                if (batch.type == "Broilers") {
                    requireView().findViewById<CardView>(R.id.cost_per_bird_card).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<CardView>(R.id.eggs_stats_card).setVisibility(View.VISIBLE)
                }
            }
        })

        // A null total becomes 0f, the label is prefixed with the currency from preferences, and
        // profit is recomputed using the cached expenditure.
        viewModel.totalSales.observe(viewLifecycleOwner, Observer { eggAmount: Float? ->
            totalSale = eggAmount ?: 0f
            requireView().findViewById<TextView>(R.id.textView_total_sales).text =
                PreferenceUtils.currency + " " + Currency.format(totalSale)
            showProfit(totalSale, totalExpenditure)
        })

        // Mirrors the sales observer, so profit is refreshed whichever of the two values changes.
        viewModel.totalExpenditure
            .observe(viewLifecycleOwner, Observer { totalExpenditures: Float? ->
                totalExpenditure = totalExpenditures ?: 0f
                requireView().findViewById<TextView>(R.id.textView_total_expenses).text =
                    PreferenceUtils.currency + " " + Currency.format(totalExpenditure)
                showProfit(totalSale, totalExpenditure)
            })

        // A null count is ignored, so the mortality views and chart keep their previous contents.
        viewModel.batchCount.observe(
            viewLifecycleOwner,
            Observer { batchCount: BatchCount? ->
                if (batchCount != null) showMortality(batchCount)
            })


        viewModel.totalFeeds.observe(viewLifecycleOwner, Observer { feed: Float? ->
            requireView().findViewById<TextView>(R.id.total_feeds).text = String.format(
                "%s Kg",
                Currency.format(feed ?: 0f)
            )
        })

        // %.0f rounds to whole grams, e.g. 42.6 shows as "43 gm/bird"; null leaves the text
        // unchanged.
        viewModel.aveTotalFeeds.observe(viewLifecycleOwner, Observer { aveFeed: Float? ->
            if (aveFeed != null) {
                requireView().findViewById<TextView>(R.id.avg_total_feeds).text =
                    String.format("%.0f gm/bird", aveFeed)
            }
        })


        viewModel.aveTotalWater.observe(viewLifecycleOwner, Observer { aveWater: Float? ->
            if (aveWater != null) {
                requireView().findViewById<TextView>(R.id.avg_total_water).text =
                    String.format("%.0f ml/bird", aveWater)
            }
        })


        viewModel.sold.observe(viewLifecycleOwner, Observer { integer: Int? ->
            sold = integer ?: 0
            requireView().findViewById<TextView>(R.id.textView_sold).text = sold.toString()
        })
        viewModel.remainingAfterSale.observe(
            viewLifecycleOwner,
            Observer { remainingAfterSale: Int? ->
                requireView().findViewById<TextView>(R.id.textView_remaining_after_sale).text =
                    remainingAfterSale.toString()
            })
        viewModel.costPerBird.observe(viewLifecycleOwner, Observer { costPerBird: Float? ->
            requireView().findViewById<TextView>(R.id.cost_per_bird).text = String.format(
                "%s %s",
                PreferenceUtils.currency,
                Currency.format((costPerBird ?: 0f))
            )
        })

        // A null egg count resets both the good and damaged totals to "0".
        viewModel.eggCount.observe(viewLifecycleOwner) { eggCount: EggCount? ->
            if (null != eggCount) {
                requireView().findViewById<TextView>(R.id.total_eggs_good).text =
                    String.format("%s", Currency.format(eggCount.total))

                requireView().findViewById<TextView>(R.id.total_eggs_bad).text =
                    String.format("%s", Currency.format(eggCount.damage))
            }else {
                requireView().findViewById<TextView>(R.id.total_eggs_good).text = "0"
                requireView().findViewById<TextView>(R.id.total_eggs_bad).text = "0"
            }
        }


        // This observer fills laying_percentage; another observer on the same stream further down
        // fills laying_percentage_text, e.g. 87.25 shows as "87.3%" in both.
        viewModel.eggsPercentage.observe(viewLifecycleOwner, Observer { aveWater: Float? ->
            if (aveWater != null) {
                requireView().findViewById<TextView>(R.id.laying_percentage).text =
                    String.format("%.1f", aveWater) + "%"
            }
        })

        // A null weight shows "0 gm", so the label never keeps a stale value after a null
        // emission.
        viewModel.avgWeight.observe(viewLifecycleOwner, Observer { avgWeight: Float? ->
            if (avgWeight != null) {
                requireView().findViewById<TextView>(R.id.avg_weight).text =
                    Currency.format(avgWeight) + " gm"
            } else {
                requireView().findViewById<TextView>(R.id.avg_weight).text =
                    String.format("%.0f gm", 0.0f)
            }
        })

        // One decimal place, e.g. 1.684 shows as "1.7"; null leaves the previous text.
        viewModel.feedConversion.observe(viewLifecycleOwner, Observer { avgFeedConv: Float? ->
            if (avgFeedConv != null) {
                requireView().findViewById<TextView>(R.id.feed_conversion).text =
                    String.format("%.1f", avgFeedConv)
            }
        })

        viewModel.weightUniformity.observe(viewLifecycleOwner, Observer { avgUniformity: Double? ->
            if (avgUniformity != null) {
                requireView().findViewById<TextView>(R.id.weight_uniformity).text =
                    String.format("%.1f", avgUniformity) + "%"
            }
        })

        // Null shows "--", marking the gain as unavailable rather than zero.
        viewModel.avgDailyGain.observe(viewLifecycleOwner, Observer { avgDailyGain: Float? ->
            if (avgDailyGain != null) {
                requireView().findViewById<TextView>(R.id.avg_daily_gain).text =
                    String.format("%.1f gm", avgDailyGain)
            } else {
                requireView().findViewById<TextView>(R.id.avg_daily_gain).text = "--"
            }
        })


        viewModel.eggsPercentage.observe(viewLifecycleOwner, Observer { percentage: Float? ->
            if (percentage != null) {
                requireView().findViewById<TextView>(R.id.laying_percentage_text).text =
                    String.format("%.1f", percentage) + "%"
            }
        })



        // The two layouts are toggled in opposite directions, so laying batches show the laying
        // summary and others show average daily gain; the !! throws if a null is emitted.
        viewModel.isLaying.observe(viewLifecycleOwner, Observer { isLaying: Boolean? ->
            requireView().findViewById<LinearLayout>(R.id.laying_percentage_summary).visibility =
                if (isLaying!!) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            requireView().findViewById<LinearLayout>(R.id.average_daily_gain).visibility =
                if (isLaying!!) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        })




    }




    /**
     * Fills the dead, live and mortality rate labels, then rebuilds the pie chart from scratch on
     * each call, so only the latest counts are drawn.
     */
    private fun showMortality(batchCount: BatchCount) {
        requireView().findViewById<TextView>(R.id.textView_deaths).text =
            batchCount.dead.toString()
        requireView().findViewById<TextView>(R.id.textView_live).text =
            batchCount.remaining.toString()
        requireView().findViewById<TextView>(R.id.textView_mortality_rate).text =
            String.format("%.1f", batchCount.mortalityRate) + "%"

        val entries: MutableList<PieEntry> = ArrayList<PieEntry>()
        // Entry order matches the colour order passed to setColors below: Alive gets colorOrange
        // and Dead & Curled gets colorPurple.
        entries.add(PieEntry(batchCount.remaining.toFloat(), "Alive"))
        entries.add(PieEntry(batchCount.dead.toFloat(), "Dead & Curled"))
        // The empty label keeps a data set name out of the legend, which then lists only the two
        // entry labels.
        val pieDataSet: PieDataSet = PieDataSet(entries, "")
        pieDataSet.setColors(
            ContextCompat.getColor(requireContext(), R.color.colorOrange), ContextCompat.getColor(
                requireContext(), R.color.colorPurple
            )
        )
        pieDataSet.valueTextColor =
            ContextCompat.getColor(requireContext(), R.color.colorTextNormal)
        val data: PieData = PieData(pieDataSet)
        val pieChart: PieChart = requireView().findViewById(R.id.chart_mortality)
        pieChart.setCenterTextRadiusPercent(5f)
        pieChart.setData(data)
        val description: Description = Description()
        // A single space replaces the chart's default description text so that no caption is drawn
        // in the corner.
        description.setText(" ")
        pieChart.description = description
        val legend: Legend = pieChart.legend
        legend.textColor = ContextCompat.getColor(requireContext(), R.color.colorTextNormal)
        // invalidate forces a redraw so the new data appears straight away.
        pieChart.invalidate()
    }

    /**
     * The parameters shadow the fields of the same names, and callers pass those fields; a loss
     * shows as negative, e.g. 1200 minus 1500 gives the formatted value of -300.
     */
    private fun showProfit(totalSale: Float, totalExpenditure: Float) {
        requireView().findViewById<TextView>(R.id.textView_total_profits).text =
            PreferenceUtils.currency + " " + Currency.format(totalSale - totalExpenditure)
    }


}
