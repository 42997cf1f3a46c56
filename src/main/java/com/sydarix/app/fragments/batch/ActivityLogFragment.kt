/*
 * Shows a farm's activity log in a RecyclerView. The first page loads on every resume, and later
 * pages load as the user scrolls. The farm id comes from the arguments bundle set by newInstance,
 * and both loads need it. Logger.getLogs either fills the adapter or shows an empty-state message.
 * The scroll listener calls Logger.loadMore with the adapter's lastDate and passes the result to
 * topUp. The lastDate field remembers the date last requested, so it stops the same page from
 * being requested twice.
 */
package com.sydarix.app.fragments.batch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.ActivityLogDataSource
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.utils.Logger
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.EndlessRecyclerViewScrollListener
import com.sydarix.app.ui.adapters.ActivityLogAdapter

/**
 * A [androidx.fragment.app.Fragment] showing the activity log of a farm.
 */
class ActivityLogFragment : BaseFragment() {

    /**
     * Created in onCreate rather than onViewCreated, so the same adapter and its loaded rows are
     * reattached when the view is recreated.
     */
    private var adapter: ActivityLogAdapter? = null
    private var mFarmId: String? = null
    internal lateinit var progressBar: ProgressBar
    /**
     * Adapter lastDate sent with the most recent loadMore request, compared on each scroll to
     * decide whether to request again.
     */
    private var lastDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ActivityLogAdapter(arrayListOf(), 0)
        arguments?.let {
            mFarmId = it.getString(ARG_FARM_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_activitylog_list, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.activity_loading_progress)
        val list = view.findViewById<RecyclerView>(R.id.list)
        val layoutManager = LinearLayoutManager(view.context)
        with(list) {
            this.layoutManager = layoutManager
            adapter = this@ActivityLogFragment.adapter
           // The listener calls onLoadMore when it wants more rows; each call either requests the
           // page for the adapter's current lastDate or, if that date was already requested, shows
           // the end-of-logs toast.
           addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        if( lastDate != this@ActivityLogFragment.adapter!!.lastDate){
                            lastDate = this@ActivityLogFragment.adapter!!.lastDate
                            // Stays visible until the request finishes through either onLoad or
                            // onError.
                            progressBar.visibility = View.VISIBLE
                            // mFarmId!! throws if the fragment was created without newInstance.
                            Logger.loadMore(mFarmId!!, this@ActivityLogFragment.adapter!!.lastDate, object : ActivityLogDataSource.LogsCallBack{
                                override fun onLoad(logs: List<ActivityLog>, newCount: Int) {
                                    this@ActivityLogFragment.adapter!!.topUp(logs)
                                    progressBar.visibility = View.GONE

                                }

                                // lastDate is cleared so the next scroll requests the failed page again.
                                override fun onError(message: String) {
                                    this@ActivityLogFragment.lastDate = ""
                                    progressBar.visibility = View.GONE
                                }

                            })
                        }else{
                            // Reached when the adapter's lastDate still equals the one already
                            // requested, for example on a second scroll before it changes, so no
                            // duplicate request is sent.
                            Toast.makeText(context, "End of Logs", Toast.LENGTH_LONG).show()
                        }
                    }
                })
        }
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first after onViewCreated; errors are ignored,
        // leaving the list and message view unchanged.
        Logger.getLogs(mFarmId!!, object : ActivityLogDataSource.LogsCallBack {
            override fun onLoad(logs: List<ActivityLog>, newCount: Int) {
                if (logs.isNotEmpty()) {
                    showLogs(logs)
                } else {
                    showEmpty()
                }
            }

            override fun onError(message: String) {
            }

        })
    }

    private fun showLogs(logs: List<ActivityLog>) {
        // Returns early when the fragment is no longer added, so a result delivered after removal
        // does not touch the view.
        if (!isAdded) return
        adapter!!.addItems(logs, 0)
        val v = requireView().findViewById(R.id.message_view) as LinearLayout
        v.visibility = View.GONE
    }

    private fun showEmpty() {
        // Same guard as showLogs, then fills the message view with the no-activities icon, title
        // and description.
        if (!isAdded) return

        val v = requireView().findViewById(R.id.message_view) as LinearLayout
        v.visibility = View.VISIBLE

        val icon = requireView().findViewById(R.id.message_image) as ImageView
        icon.setImageResource(R.drawable.calendar)

        val title = requireView().findViewById(R.id.message_title) as TextView
        title.setText(R.string.no_activities)

        val description = requireView().findViewById(R.id.message_description) as TextView
        description.setText(R.string.no_activities_message)
    }

    companion object {
        /**
         * Bundle key for the id that is read into mFarmId.
         */
        private const val ARG_FARM_ID = "farm_id"

        /**
         * Stores farmId in the arguments bundle, which the framework restores along with the
         * fragment, so onCreate can read it back.
         */
        fun newInstance(farmId: String): ActivityLogFragment {
            return ActivityLogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FARM_ID, farmId)
                }
            }
        }
    }
}
