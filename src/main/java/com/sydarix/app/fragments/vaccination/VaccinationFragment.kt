/*
 * Shows one batch's vaccinations as a sectioned list with sticky headers, driven by a
 * VaccinationViewModel shared at activity scope. onCreate reads the date of birth, batch name and
 * batch id from the launching activity's intent. onViewCreated builds the adapter and the schedule
 * dialog, then observes the view model's schedule, vaccine and check streams and pushes each into
 * the UI. Checkbox toggles in the list, and edit and delete actions, go back to the view model.
 * The host activity must implement ListInteractionListener, which receives the fab label and form
 * requests.
 */
package com.sydarix.app.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.presenters.VaccinationSchedulePresenter
import com.sydarix.app.ui.VaccinationContract
import com.sydarix.app.ui.VaccinationContract.View.CheckListener
import com.sydarix.app.ui.VaccinationContract.View.VaccinationItemInteraction
import com.sydarix.app.ui.VaccinationScheduleContract
import com.sydarix.app.ui.adapters.VaccinationSectionedAdapter
import com.sydarix.app.viewmodels.VaccinationViewModel

import kotlinx.android.synthetic.main.fragment_vaccination_list.*

import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class VaccinationFragment : BaseFragment(), VaccinationContract.View,
    VaccinationItemInteraction {
    /**
     * Created in initRecyclerView; showVaccinations(Map) and showChecks dereference it with !!, so
     * they may only run after onViewCreated has set it.
     */
    private var adapter: VaccinationSectionedAdapter? = null
    private lateinit var viewModel: VaccinationViewModel
    private var dateOfBirth: String? = null
    private var mBatchName: String? = null
    /**
     * Read with !! in onCreate, so the launching intent must carry "batch_id" or the fragment
     * throws on creation.
     */
    private lateinit var mBatchId:String
    private var mListener: VaccinationContract.View.ListInteractionListener? = null
    /**
     * Assigned in initScheduleList; the click listeners at 68 and 69 read it only when tapped,
     * after it has been set.
     */
    private lateinit var scheduleDialog: ScheduleDialog

    override fun isActive(): Boolean {
        return isAdded
    }

    override fun setPresenter(presenter: VaccinationContract.Presenter) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity makes this fragment share one view model instance with the
        // activity and any other fragment that asks for it the same way.
        viewModel = ViewModelProvider(requireActivity()).get(VaccinationViewModel::class.java)
        dateOfBirth = requireActivity().intent.getStringExtra("date_of_birth")
        mBatchName = requireActivity().intent.getStringExtra("batch_name")
        mBatchId = requireActivity().intent.getStringExtra("batch_id")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_vaccination_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must exist before the observers below are registered, because their
        // callbacks dereference it with !!.
        initRecyclerView()
        initScheduleList()

        schedule_description_text.setOnClickListener { scheduleDialog.show(childFragmentManager, "schedule_dialog") }
        change_schedule_button.setOnClickListener {scheduleDialog.show(childFragmentManager, "schedule_dialog") }

        // A null schedule or null title falls back to the "choose schedule" placeholder text.
        viewModel.schedule.observe(viewLifecycleOwner) { schedule ->
            showScheduleDetails(schedule?.title ?: getString(R.string.choose_schedule))
        }
        // A null list is treated as empty, and null entries are dropped.
        viewModel.vaccines.observe(viewLifecycleOwner) { list ->
            val vaccines = list.orEmpty().filterNotNull()
            if (vaccines.isEmpty()) {
                // The empty map clears any sections the adapter still holds before the empty
                // message is shown.
                showVaccinations(emptyMap<Int, List<Vaccination>>())
                showNoVaccinations()
            } else {
                // This list overload hides the message view and sends an empty label to the host's
                // hideFab before the list is sectioned.
                showVaccinations(vaccines)
                // One section per age in weeks, in ascending order
                showVaccinations(vaccines.sortedBy { it.infection }.groupBy { it.age }.toSortedMap())
            }
        }
        viewModel.checkList.observe(viewLifecycleOwner) { checks -> showChecks(checks.orEmpty().filterNotNull()) }
    }

    private fun initScheduleList() {
        scheduleDialog = ScheduleDialog.newInstance()
        val scheduleRepo = RepositoryUtils.getScheduleRepo(context)
        // The fragment keeps no reference to the presenter; it only passes the dialog to it as its
        // schedule view, together with the batch id and repository.
        VaccinationSchedulePresenter(mBatchId,
            scheduleRepo, scheduleDialog as VaccinationScheduleContract.View)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ListInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context !is VaccinationContract.View.ListInteractionListener) {
            throw RuntimeException("$context must implement ListInteractionListener")
        } else {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // mListener holds the host only between onAttach and onDetach.
        mListener = null
    }

    override fun showVaccinations(vaccinations: Map<Int, List<Vaccination>>) {
        adapter!!.updateData(vaccinations)
    }

    override fun showLoadingVaccinationsIndicator(active: Boolean) {
        // The synthetic view is null when no fragment view exists, so the check avoids touching a
        // missing progress bar.
        if (progress != null) {
            progress.visibility = if (active) VISIBLE else GONE
        }
    }

    override fun showLoadingVaccinationError(error: String) {
        message_view.visibility = VISIBLE
        message_title.setText(R.string.vaccination_error_text)
        message_description.text = error
    }

    override fun showNoVaccinations() {
        message_view.visibility = VISIBLE
        message_title.setText(R.string.no_vaccination_found)
        message_image.setImageResource(R.drawable.no_vaccination)
        message_description.setText(R.string.tap_to_add_vaccination)
    }

    override fun showVaccinations(vaccinations: List<Vaccination>) {
        message_view.visibility = GONE
        mListener!!.hideFab("")
    }

    override fun showVaccinationDetailsUi(batchId: String) {
    }

    override fun showSuccessfullySavedMessage() {
    }

    override fun showUndoDelete(
        vaccination: Vaccination,
        mills: Int
    ) {
        // mills is passed straight to Snackbar as its duration.
        val snackbar = Snackbar.make(vaccination_list, "You have deleted ${vaccination.vaccine}.", mills)
        snackbar.setAction("Undo") { snackbar.dismiss() }
        snackbar.show()
    }

    override fun showTotalVaccinations(totalVaccinations: String) {
        // The total is shown through the host's hideFab, with the string as its label.
        mListener!!.hideFab(totalVaccinations)
    }

    override fun showScheduleDetails(description: String) {
        schedule_description_text.text = description
    }

    override fun showChecks(checks: List<VaccinationCheck>) {
        adapter!!.addChecks(checks)
    }

    override fun onDelete(vaccination: Vaccination) {
        viewModel.deleteVaccination(vaccination)
    }

    override fun onEdit(vaccination: Vaccination) {
        viewModel.editVaccination(vaccination)
    }

    private fun initRecyclerView(){
        // The adapter starts with an empty section map and an empty check list; the data arrives
        // later through updateData and addChecks.
        adapter = VaccinationSectionedAdapter(LinkedHashMap(), dateOfBirth, ArrayList(),
            object : CheckListener {
                override fun onChecked(
                    checked: Boolean,
                    vaccination: Vaccination
                ) {
                    // A checked box adds the vaccination to this batch's completed set, and an
                    // unchecked box removes it.
                    if (checked){
                        viewModel.addToComplete(mBatchId, vaccination)
                    }
                    else{
                        viewModel.removeFromComplete(mBatchId, vaccination)
                    }
                }
            }, vaccination_list)

        // init recyclerview
        val layoutManager = StickyHeaderLayoutManager()
        // The sticky header layout manager keeps each age section's header pinned while its items
        // scroll.
        vaccination_list.layoutManager = layoutManager
        vaccination_list.adapter = adapter
    }

    companion object {
        fun newInstance(): VaccinationFragment {
            return VaccinationFragment()
        }
    }

    override fun showForm(id: String) {
        // Opening a form is left to the host activity.
        mListener!!.showForm(id)
    }

    override fun showDeleteUndoItem(vaccination: Vaccination) {
    }
}
