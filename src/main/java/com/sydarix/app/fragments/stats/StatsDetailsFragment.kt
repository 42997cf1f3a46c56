/*
 * Shows one group of batch statistics, picked by a "type" string passed through the fragment
 * arguments, in a layout that holds one section per group. newInstance stores the type in the
 * arguments. onCreate reads it back and gets the activity-scoped BatchViewModel. onViewCreated
 * then makes the matching section visible and binds its text fields to the view model's LiveData.
 * Every observer is tied to viewLifecycleOwner, so updates reach the view only while it exists,
 * and the subscriptions are made again whenever the view is recreated.
 */
package com.sydarix.app.fragments.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.sydarix.app.R
import com.sydarix.app.viewmodels.BatchViewModel

open class StatsDetailsFragment : Fragment() {
    /**
     * Holds the arguments' "type" value and stays empty when no arguments were set; in that case
     * onViewCreated matches no branch and makes no section visible.
     */
    private var type: String = ""
    protected lateinit var viewModel: BatchViewModel

    companion object {
        @JvmStatic
        fun newInstance(type: String): StatsDetailsFragment {
            // Passing the type through arguments rather than a constructor lets it survive the
            // system recreating the fragment, since arguments are saved and restored with it.
            return StatsDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString("type", type)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity returns the same BatchViewModel instance that the activity's
        // other fragments get, so they all read the same data.
        viewModel = ViewModelProvider(requireActivity()).get(BatchViewModel::class.java)

        arguments?.let {
            // A missing key gives null, which orEmpty turns into an empty string.
            type = it.getString("type").orEmpty()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stats_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the section whose type matches is made visible here; a value outside these five
        // strings leaves every section as the layout defines it.
        when(type) {
            "feeds"-> {
                val feedsStats = requireView()
                        .findViewById<LinearLayout>(R.id.feeds_stats)
                feedsStats.visibility = View.VISIBLE

                viewModel.totalFeeds
                        .observe(viewLifecycleOwner, Observer {
                            val totalFeeds = requireView()
                                    .findViewById<TextInputEditText>(R.id.stats_total_feeds)
                            // With it = 12.345 this shows "12.3 Kg"; String.format uses the
                            // default locale, so the decimal separator can differ between devices.
                            totalFeeds.setText(String.format("%.1f Kg", it))
                        })

                viewModel.aveTotalFeeds
                        .observe(viewLifecycleOwner, Observer {
                            val aveTotalFeeds = requireView()
                                    .findViewById<TextInputEditText>(R.id.stats_avg_feeds)
                            // %.0f rounds to a whole number, so 45.6 shows as "46 gm".
                            aveTotalFeeds.setText(String.format("%.0f gm", it))
                        })

                viewModel.feedConversion.observe(viewLifecycleOwner, Observer {
                    // A null conversion value leaves the field showing whatever it held before.
                    if (it != null) {
                        val fcr = requireView().findViewById<TextInputEditText>(R.id.stats_fcr)
                        fcr.setText(String.format("%.1f", it))
                    }
                })
            }

            "eggs" -> {
                val eggStats = requireView()
                        .findViewById<LinearLayout>(R.id.eggs_stats)
                eggStats.visibility = View.VISIBLE

                viewModel.eggCount.observe(viewLifecycleOwner, Observer {
                    val totalEggs = requireView()
                            .findViewById<TextInputEditText>(R.id.stats_total_eggs)
                    // The total shown is good plus damaged eggs: total 90 and damage 10 show 100,
                    // while the good-eggs field below shows total alone.
                    totalEggs.setText((it.damage + it.total).toString())

                    val goodEggs = requireView()
                            .findViewById<TextInputEditText>(R.id.stats_good_eggs)
                    goodEggs.setText(it.total.toString())

                    val damageEggs = requireView()
                            .findViewById<TextInputEditText>(R.id.stats_damaged_eggs)
                    damageEggs.setText(it.damage.toString())
                })

                viewModel.eggsPercentage.observe(viewLifecycleOwner, Observer {
                    val laying = requireView()
                            .findViewById<TextInputEditText>(R.id.stats_laying_percentage)
                    // The value is printed without any formatting and only a percent sign
                    // appended, so 85 shows as "85%".
                    laying.setText("$it%")
                })
            }

            "water" -> {
                val waterStats = requireView()
                        .findViewById<LinearLayout>(R.id.water_stats)
                waterStats.visibility = View.VISIBLE

                viewModel.totalWater.observe(viewLifecycleOwner, Observer {
                    val totalWater = requireView()
                            .findViewById<TextInputEditText>(R.id.stats_total_water)
                    totalWater.setText(String.format("%.1f Ltr", it))
                })

                viewModel.aveTotalWater.observe(viewLifecycleOwner, Observer {
                    val aveTotalWater = requireView()
                            .findViewById<TextInputEditText>(R.id.stats_avg_water)
                    aveTotalWater.setText(String.format("%.0f ml/bird", it))
                })

                val ratio = requireView()
                        .findViewById<TextInputEditText>(R.id.stats_feed_water_ratio)
                // Set once to a fixed placeholder; nothing in this branch observes a value that
                // could change it later.
                ratio.setText("--")
            }

            "deaths" -> {
                val deathStats = requireView()
                        .findViewById<LinearLayout>(R.id.death_stats)
                deathStats.visibility = View.VISIBLE

                viewModel.batchCount.observe(viewLifecycleOwner, Observer {
                    val totalDeaths = requireView().findViewById<TextInputEditText>(R.id.stats_total_deaths)
                    totalDeaths.setText(it.dead.toString())

                    val aliveBirds = requireView().findViewById<TextInputEditText>(R.id.stats_birds_alive)
                    aliveBirds.setText(it.remaining.toString())

                    val mortalityPercentage = requireView().findViewById<TextInputEditText>(R.id.stats_mortality_rate)
                    // A mortalityRate of 2.345 is rounded to one decimal and shows as "2.3%".
                    mortalityPercentage.setText("${String.format("%.1f", it.mortalityRate)}%")
                })
            }

            "weight" -> {
                val weightStats = requireView().findViewById<LinearLayout>(R.id.weight_stats)
                weightStats.visibility = View.VISIBLE

                // Average weight and daily gain are both rounded to whole grams, while uniformity
                // below keeps one decimal.
                viewModel.avgWeight.observe(viewLifecycleOwner, Observer {
                    val weight = requireView().findViewById<TextInputEditText>(R.id.stats_avg_weight)
                    weight.setText(String.format("%.0f gm", it))
                })

                viewModel.weightUniformity.observe(viewLifecycleOwner, Observer {
                    val weightUniformity =  requireView().findViewById<TextInputEditText>(R.id.stats_weight_uniformity)
                    weightUniformity.setText("${String.format("%.1f", it)}%")
                })

                viewModel.avgDailyGain.observe(viewLifecycleOwner, Observer {
                    val avgDailyGain =  requireView().findViewById<TextInputEditText>(R.id.stats_avg_daily_gain)
                    avgDailyGain.setText(String.format("%.0f gm", it))
                })
            }
        }
    }
}
