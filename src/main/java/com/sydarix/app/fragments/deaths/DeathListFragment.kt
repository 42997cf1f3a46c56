/*
 * Lists death records in a RecyclerView and can switch between two adapters: a week-sectioned
 * timeline, shown by default, and a flat list. onCreate reads the date of birth and the close date
 * from the host activity's intent and passes them to the timeline adapter. The presenter is
 * started on every onResume and pushes results through showDeaths, showSectionedDeaths or
 * showNoDeath, which update the empty and progress state in the host listener. Item taps arrive
 * through onEdit and onDelete and go back to the presenter. Removing a record also waits for the
 * user to tap the Snackbar's Delete action.
 */
package com.sydarix.app.fragments.deaths

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Death
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.DeathListContract
import com.sydarix.app.ui.adapters.DeathRecyclerViewAdapter
import com.sydarix.app.ui.adapters.DeathTimelineAdapter
import com.sydarix.app.utils.DateUtils

import java.util.ArrayList

import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class DeathListFragment : BaseFragment(), DeathListContract.View, DeathListContract.View.OnDeathItemInteraction {

    private var mPresenter: DeathListContract.Presenter? = null

    private var adapter: DeathRecyclerViewAdapter? = null
    private var timelineAdapter: DeathTimelineAdapter? = null

    private var mListener: DeathListContract.View.ListInteractionListener? = null

    /**
     * After onCreate the date of birth is never null because it falls back to today; the close
     * date stays null when the extra is absent.
     */
    private var mDateOfBirth: String? = null
    private var mCloseDate: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDateOfBirth = requireActivity().intent.getStringExtra("date_of_birth")
        if (mDateOfBirth == null) {
            mDateOfBirth = DateUtils.today()
        }
        mCloseDate = requireActivity().intent.getStringExtra("close_date")
    }

    override fun setPresenter(presenter: DeathListContract.Presenter) {
        mPresenter = presenter
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DeathListContract.View.ListInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement DeathListInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_death_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView()
    }

    private fun initRecyclerView() {
        // The flat adapter starts empty and is only filled by showDeaths.
        val deaths = ArrayList<Death>(0)

        adapter = DeathRecyclerViewAdapter(deaths, this, requireView().findViewById(R.id.death_list))

        // onCreate runs before onViewCreated, so mDateOfBirth is already non-null when the
        // timeline adapter is built from it.
        timelineAdapter = DeathTimelineAdapter(mDateOfBirth!!, this, requireView().findViewById(R.id.death_list),
                requireActivity().supportFragmentManager, mCloseDate)

        requireView().findViewById<RecyclerView>(R.id.death_list).layoutManager = StickyHeaderLayoutManager()
        // The timeline adapter is attached first; the flat adapter is shown only after
        // toggleAdapter.
        requireView().findViewById<RecyclerView>(R.id.death_list).adapter = timelineAdapter
        timelineAdapter!!.goToWeek()
    }

    override fun onResume() {
        super.onResume()

        // Because start runs on every resume, data is reloaded each time the user returns to this
        // screen.
        mPresenter!!.start()
    }

    override fun showProgress(active: Boolean) {
        mListener!!.showProgress(active)
    }

    override fun showDeaths(deaths: List<Death>) {
        // The flat adapter is updated even when the timeline adapter is the one attached.
        adapter!!.updateData(deaths)
        mListener!!.showEmpty(false)
        mListener!!.showProgress(false)
    }

    override fun showSectionedDeaths(deaths: Map<Int, List<Death>>) {
        timelineAdapter!!.updateData(deaths)
        mListener!!.showEmpty(false)
        mListener!!.showProgress(false)
    }

    override fun showLoadingDeathError(message: String) {
        // The message is not displayed; only the progress indicator is hidden.
        mListener!!.showProgress(false)
    }

    override fun showNoDeath() {
        mListener!!.showEmpty(true)
        mListener!!.showProgress(false)
    }

    override fun showWeek(week: Int) {
        timelineAdapter!!.goToWeek(week)
    }

    /**
     * mills is passed as the Snackbar duration; the record is deleted only if the user taps Delete
     * before it closes.
     */
    override fun showConfirmDelete(death: Death, mills: Int) {
        val snack = Snackbar.make(requireView().findViewById(R.id.death_list), "Do you want to remove this record?", mills)
        snack.setAction("Delete") {
            mPresenter!!.delete(death)
            snack.dismiss()
        }
        snack.show()
    }

    override fun showMortalityRate(count: String) {
        mListener!!.showTotal(count)
    }

    override fun onAdd(date: String) {
        mListener!!.add(date)
    }

    override fun showEdit(id: String, date: String) {
        mListener!!.showForm(id, date)
    }

    /**
     * The role is pushed to both adapters whatever is attached, so switching adapters keeps the
     * same permissions, and to the host as well.
     */
    override fun applyPermissions(role: String) {
        adapter!!.applyPermissions(role)
        timelineAdapter!!.applyPermissions(role)
        mListener!!.applyPermissions(role)
    }

    override fun toggleAdapter() {
        // Only ever switches to the flat list; no code here switches back to the timeline.
        requireView().findViewById<RecyclerView>(R.id.death_list).adapter = adapter
    }

    /**
     * OnDeathItemInteraction callback methods.
     */
    override fun onEdit(death: Death) {
        mPresenter!!.edit(death)
    }

    override fun onDelete(death: Death) {
        // This goes to deleteDeath, which is separate from the delete call that the Snackbar
        // action makes.
        mPresenter!!.deleteDeath(death)
    }

    override fun showDeleteUndoItem(death: Death) {}

    override fun showSuccessfullySavedMessage() {}

    companion object {
        /**
         * Takes no arguments; its inputs come from the host activity's intent in onCreate.
         */
        fun newInstance(): DeathListFragment {
            return DeathListFragment()
        }
    }
}
