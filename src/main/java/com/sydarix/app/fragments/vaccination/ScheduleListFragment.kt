/*
 * Displays vaccination schedules as the view side of VaccinationScheduleContract, rendering what
 * the presenter reports and sending list actions back to it. A presenter must be injected through
 * setPresenter before onResume, which calls start on it, and the hosting activity supplies an
 * OnListFragmentInteractionListener in onAttach. Adapter callbacks pass through an inner listener
 * that first calls the presenter and then notifies the activity. Edit and add actions open a
 * ScheduleInputDialog whose submit produces the data handed to the presenter. Empty results swap
 * in a message panel, errors appear as a snackbar and loading state goes to the activity.
 */
package com.sydarix.app.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.VaccinationScheduleContract
import com.sydarix.app.ui.adapters.ScheduleRecyclerViewAdapter
import com.sydarix.app.ui.components.ScheduleInputDialog

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [ScheduleListFragment.OnListFragmentInteractionListener]
 * interface.
 */
class ScheduleListFragment : BaseFragment(), VaccinationScheduleContract.View {
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: VaccinationSchedule)
        fun onRemoveSchedule(schedule: String)
        fun onUseSchedule(schedule: VaccinationSchedule)
        fun showProgress(isLoading: Boolean)
        fun updateSchedule(schedule: VaccinationSchedule)
    }

    /**
     * Set in onAttach and cleared in onDetach, so the !! uses below throw if a callback arrives
     * while the fragment is detached.
     */
    private var mListener: OnListFragmentInteractionListener? = null

    private var scheduleAdapter: ScheduleRecyclerViewAdapter? = null

    /**
     * Null until setPresenter is called, and every use dereferences it with !!, so any call before
     * injection throws.
     */
    private var mPresenter: VaccinationScheduleContract.Presenter? = null
    override fun isActive(): Boolean {
        // Counts as active only while the fragment is added to an activity.
        return isAdded()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        val intent = activity.intent
        // Read from the launching intent and handed to the adapter, and null when the extra is
        // missing.
        val id = intent.getStringExtra("schedule_id")
        // The anonymous listener below is the adapter's only route to the presenter and the host
        // activity.
        scheduleAdapter = ScheduleRecyclerViewAdapter(
            ArrayList<VaccinationSchedule>(),
            id, object : OnListFragmentInteractionListener {
                override fun onListFragmentInteraction(item: VaccinationSchedule) {
                    mListener!!.onListFragmentInteraction(item)
                }

                override fun onUseSchedule(schedule: VaccinationSchedule) {
                    // In both the use and the remove paths, the presenter is called before the
                    // activity is told.
                    mPresenter!!.useSchedule(schedule)
                    mListener!!.onUseSchedule(schedule)
                }

                override fun onRemoveSchedule(schedule: String) {
                    mPresenter!!.removeSchedule(schedule)
                    mListener!!.onRemoveSchedule(schedule)
                }

                override fun updateSchedule(schedule: VaccinationSchedule) {
                    // Allow user to edit vaccination schedule
                    val dialog: ScheduleInputDialog = ScheduleInputDialog()
                    // Prefills the dialog with the current title and description.
                    dialog.edit(schedule.title, schedule.description)
                    dialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
                        override fun submit(title: String, description: String) {
                            // Builds a new schedule that keeps the id, owner, publicity, server id
                            // and status. It takes the edited title and description, passes 0 in
                            // the next slot and adds the farm id currently stored in preferences.
                            mPresenter!!.updateSchedule(
                                VaccinationSchedule(
                                    schedule.id,
                                    schedule.userId,
                                    title,
                                    description,
                                    schedule.publicity,
                                    schedule.serverId,
                                    schedule.status,
                                    0,
                                    PreferenceUtils.getFarmId()
                                )
                            )
                            dialog.dismiss()
                        }

                        override fun delete() {
                            // Delete the schedule and handle the dismissal of the dialog
                            mPresenter!!.deleteSchedule(schedule)
                            dialog.dismiss()
                        }
                    })
                    dialog.show(requireActivity().getSupportFragmentManager(), "")
                }

                // Left empty, so progress requests from the adapter do nothing, while loading
                // state reaches the activity through showLoadingSchedules.
                override fun showProgress(isLoading: Boolean) {
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_schedule_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list: RecyclerView = requireView().findViewById(R.id.vaccination_list)
        // The layout manager is set on every view creation because the RecyclerView is new each
        // time, while the adapter from onCreate is reused.
        list.setLayoutManager(LinearLayoutManager(getContext()))

        val list2 = requireView().findViewById<RecyclerView>(R.id.vaccination_list)
        list2.setAdapter(scheduleAdapter)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnListFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen calls start again, and it throws if
        // setPresenter was never called.
        mPresenter!!.start()
    }

    override fun showSchedules(schedules: List<VaccinationSchedule>) {
        // Hands the list to the adapter and hides the empty-state panel that showNoSchedules may
        // have made visible.
        scheduleAdapter!!.updateSchedules(schedules)

        val layout = requireView().findViewById<LinearLayout>(R.id.message_view)
        layout.setVisibility(View.GONE)
    }

    override fun showNoSchedules() {
        val layout = requireView().findViewById<LinearLayout>(R.id.message_view)
        // Fills a shared message panel with the no-schedules image, title and description, without
        // clearing the adapter's current items.
        layout.setVisibility(View.VISIBLE)
        val image = requireView().findViewById<ImageView>(R.id.message_image)
        image.setImageResource(R.drawable.syringe)
        val title = requireView().findViewById<TextView>(R.id.message_title)
        title.setText(R.string.no_vaccination_schedules)
        val description = requireView().findViewById<TextView>(R.id.message_description)
        description.setText(R.string.no_schedules_message)
    }

    override fun showScheduleError(message: String) {
        // The snackbar is anchored to the list view and stays for LENGTH_LONG.
        val list = requireView().findViewById<RecyclerView>(R.id.vaccination_list)!!
        Snackbar.make(list, message, Snackbar.LENGTH_LONG).show()
    }

    override fun setPresenter(presenter: VaccinationScheduleContract.Presenter) {
        mPresenter = presenter
    }

    override fun showLoadingSchedules(isLoading: Boolean) {
        // Loading state is delegated entirely to the host activity.
        mListener!!.showProgress(isLoading)
    }

    override fun showAddSchedule() {
        val dialog: ScheduleInputDialog =
            ScheduleInputDialog()
        dialog.show(requireActivity().getSupportFragmentManager(), "Schedule Inout")
        // show commits its fragment transaction asynchronously, so attaching the listener right
        // after it still comes before any user submit.
        dialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
            override fun submit(title: String, description: String) {
                // Only the title and description are passed, and building the new schedule is left
                // to the presenter.
                mPresenter!!.saveSchedule(title, description)
                dialog.dismiss()
            }

            override fun delete() {
                // Dialog for new Schedule should not have delete
            }
        })
    }

    fun refresh() {
        // Delegates to the presenter and throws if none has been set.
        mPresenter!!.refresh()
    }

    companion object {
        fun newInstance(): ScheduleListFragment {
            val fragment: ScheduleListFragment = ScheduleListFragment()
            val args: Bundle = Bundle()
            // Sets an empty bundle, because this fragment reads no arguments.
            fragment.setArguments(args)
            return fragment
        }
    }
}
