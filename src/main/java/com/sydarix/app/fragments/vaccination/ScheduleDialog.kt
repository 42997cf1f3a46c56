/*
 * Shows a full-screen dialog that lists vaccination schedules and lets the user pick, add, edit,
 * delete or remove one, acting as the view side of VaccinationScheduleContract. The presenter is
 * handed in through setPresenter, is started on each resume, and calls back into showSchedules,
 * showNoSchedules, showScheduleError and showLoadingSchedules. Row actions from the adapter built
 * in onCreate go to the presenter and to the host activity, which must implement
 * OnListFragmentInteractionListener. New schedules come from the Done key on the inline input, the
 * floating button or showAddSchedule. The presenter must be set and the fragment attached before
 * the user can act, since both references are used with !!.
 */
package com.sydarix.app.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.fragments.vaccination.ScheduleListFragment.OnListFragmentInteractionListener
import com.sydarix.app.ui.VaccinationScheduleContract
import com.sydarix.app.ui.adapters.ScheduleRecyclerViewAdapter
import com.sydarix.app.ui.components.ScheduleInputDialog
import com.sydarix.app.utils.KeyBoard

/**
 * A fragment representing a list of Items.
 *
 *
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener] interface.
 */
class ScheduleDialog : DialogFragment(), VaccinationScheduleContract.View {
    /**
     * The host activity, set in onAttach and cleared in onDetach. Row actions and loading state
     * are forwarded to it.
     */
    private var mListener: OnListFragmentInteractionListener? = null
    /**
     * Set only through setPresenter, never created here; onResume starts it only when it is
     * non-null.
     */
    private var mPresenter: VaccinationScheduleContract.Presenter? = null
    /**
     * Built once in onCreate with an empty list, so it exists before the view is created;
     * showSchedules swaps in the real rows.
     */
    private var scheduleAdapter: ScheduleRecyclerViewAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        val intent = requireActivity().intent
        // The host activity's intent supplies the id of the current schedule, which is passed to
        // the adapter along with the rows.
        val scheduleId = intent.getStringExtra("schedule_id")
        scheduleAdapter = ScheduleRecyclerViewAdapter(
            ArrayList(), scheduleId,
            object : OnListFragmentInteractionListener {
                // Marks the schedule as used in the presenter first and then tells the host; the
                // dialog stays open.
                override fun onUseSchedule(schedule: VaccinationSchedule) {
                    mPresenter!!.useSchedule(schedule)
                    mListener!!.onUseSchedule(schedule)
                }

                // Tapping a row tells the host, marks the schedule as used and then closes the
                // dialog.
                override fun onListFragmentInteraction(schedule: VaccinationSchedule) {
                    mListener!!.onListFragmentInteraction(schedule)
                    mListener!!.onUseSchedule(schedule)
                    mPresenter!!.useSchedule(schedule)
                    dismiss()
                }

                override fun onRemoveSchedule(scheduleId: String) {
                    mPresenter!!.removeSchedule(scheduleId)
                    mListener!!.onRemoveSchedule(scheduleId)
                }

                // Opens ScheduleInputDialog prefilled with the current title and description; both
                // must be non-null because of the !!.
                override fun updateSchedule(schedule: VaccinationSchedule) {
                    val scheduleInputDialog = ScheduleInputDialog()
                    val title = schedule.title
                    val description = schedule.description
                    scheduleInputDialog.edit(title!!, description!!)
                    scheduleInputDialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
                        override fun submit(title: String, description: String) {
                            // Rebuilds the schedule with the same id, owner, publicity, server id
                            // and status, the new title and description, 0, and the farm id
                            // currently held in PreferenceUtils.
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
                                    PreferenceUtils.farmId
                                )
                            )
                            scheduleInputDialog.dismiss()
                        }

                        // Delete from the edit dialog goes only to the presenter's deleteSchedule,
                        // unlike onRemoveSchedule, which also tells the host.
                        override fun delete() {
                            mPresenter!!.deleteSchedule(schedule)
                            scheduleInputDialog.dismiss()
                        }
                    })
                    scheduleInputDialog.show(requireActivity().supportFragmentManager, "")
                }

                // Progress requests from the adapter are ignored; loading is shown to the host
                // through showLoadingSchedules instead.
                override fun showProgress(isLoading: Boolean) {
                    // do nothing
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_schedule_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scheduleInput = view.findViewById<EditText>(R.id.schedule_input)
        // Clears focus so the input does not take focus when the dialog opens.
        scheduleInput!!.clearFocus()
        scheduleInput.setOnEditorActionListener(object : OnEditorActionListener {
            // Handles only IME Done and returns false for every action, so the event is never
            // reported as consumed.
            override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var schedule: String? = null
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val text = textView.text.toString()

                    // trim whitespace and control characters from both ends
                    var startIndex = 0
                    var endIndex = text.length - 1
                    var startFound = false

                    while (startIndex <= endIndex) {
                        val index = if (!startFound) startIndex else endIndex
                        val match = text[index].code <= ' '.code

                        if (!startFound) {
                            if (!match) {
                                startFound = true
                            } else {
                                startIndex++
                            }
                        } else {
                            if (!match) {
                                break
                            }
                            endIndex--
                        }
                    }
                    schedule = text.subSequence(startIndex, endIndex + 1).toString()
                    // Only a non-empty name is saved, with an empty description; the input is then
                    // cleared and the keyboard hidden.
                    if (schedule.isNotEmpty()) {
                        mPresenter!!.saveSchedule(schedule, "")
                        scheduleInput.setText(null)
                        KeyBoard.hideSoftKeyboard(requireActivity())
                    }
                }
                return false
            }
        })
        val recyclerView: RecyclerView = requireView().findViewById(R.id.vaccination_list)

        // Set the adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        val recyclerView2: RecyclerView = requireView().findViewById(R.id.vaccination_list)
        recyclerView2.adapter = scheduleAdapter

        // buttons
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_action_close)
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            title = "Select Schedule"
        }
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                // The close icon on the toolbar just dismisses the dialog.
                dismiss()
            }
        requireView().findViewById<FloatingActionButton>(R.id.add_schedule_fab)
            .setOnClickListener {
                // Opens a blank input dialog whose submit saves a new schedule. Delete does
                // nothing here because there is nothing stored yet.
                val scheduleInputDialog = ScheduleInputDialog()
                scheduleInputDialog.show(requireActivity().supportFragmentManager, "Schedule Input")
                scheduleInputDialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
                    override fun submit(title: String, description: String) {
                        mPresenter!!.saveSchedule(title, description)
                        scheduleInputDialog.dismiss()
                    }

                    override fun delete() {
                        // do nothing here
                    }
                })
            }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the listener throws at once.
        mListener = if (context is OnListFragmentInteractionListener) {
            context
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
        // The presenter is started on every resume, not only the first.
        if (mPresenter != null) {
            mPresenter!!.start()
        }
    }


    override fun isActive(): Boolean {
        // True only while the fragment is added to its host.
        return isAdded
    }

    override fun showSchedules(scheduleList: List<VaccinationSchedule>) {
        // Replaces the rows in the adapter created in onCreate.
        scheduleAdapter!!.updateSchedules(scheduleList)
    }

    override fun showNoSchedules() {
        // The Snackbar is anchored on the list view, so this needs the view to exist.
        Snackbar.make(requireView().findViewById(R.id.vaccination_list), "No Schedules", Snackbar.LENGTH_LONG).show()
    }

    override fun showAddSchedule() {
        val scheduleInputDialog = ScheduleInputDialog()
        scheduleInputDialog.show(requireActivity().supportFragmentManager, "Schedule Inout")
        scheduleInputDialog.setListener(object : ScheduleInputDialog.OnSubmitSchedule {
            override fun submit(title: String, description: String) {
                mPresenter!!.saveSchedule(title, description)
                scheduleInputDialog.dismiss()
            }

            override fun delete() {
                // do nothing here
            }
        })
    }

    override fun showScheduleError(message: String) {
        Snackbar.make(requireView().findViewById(R.id.vaccination_list), message, Snackbar.LENGTH_LONG).show()
    }

    override fun setPresenter(presenter: VaccinationScheduleContract.Presenter) {
        mPresenter = presenter
    }

    override fun showLoadingSchedules(loadingSchedules: Boolean) {
        // Forwards the presenter's loading state to the host.
        mListener!!.showProgress(loadingSchedules)
    }

    fun refresh() {
        // Delegates to the presenter; it must be set first.
        mPresenter!!.refresh()
    }

    override fun onStart() {
        super.onStart()
        val dialog = getDialog()
        if (dialog != null) {
            // The dialog window exists by onStart, so the layout is stretched to fill the screen
            // here.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    companion object {
        fun newInstance(): ScheduleDialog {
            // Returns a new instance with an empty arguments bundle.
            val fragment = ScheduleDialog()
            val args = Bundle()
            fragment.setArguments(args);
            return fragment
        }
    }
}
