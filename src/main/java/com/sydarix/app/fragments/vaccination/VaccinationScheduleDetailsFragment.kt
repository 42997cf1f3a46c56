/*
 * Shows the vaccinations of one vaccination schedule in a list and passes list actions to a
 * presenter and to the host activity. The host activity must implement ListInteractionListener,
 * which onAttach checks, and supplies the schedule id through the "schedule_id" intent extra. The
 * presenter is injected through setPresenter and started on every onResume. It then calls back
 * into the show methods, which toggle the progress bar, fill the adapter, set the description text
 * or switch the shared message view between its error and empty states. Edit and delete taps from
 * the adapter are forwarded to the presenter.
 */
package com.sydarix.app.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.VaccinationContract
import com.sydarix.app.ui.adapters.VaccinationRecyclerViewAdapter

/**
 * Fragment that displays the vaccinations of a vaccination schedule
 */
class VaccinationScheduleDetailsFragment : BaseFragment(), VaccinationContract.View,
        VaccinationContract.View.VaccinationItemInteraction {

    /**
     * Fragment's presenter
     */
    var mPresenter: VaccinationContract.Presenter? = null

    /**
     * Set in onAttach and cleared in onDetach, so the non-null assertions below hold only while
     * the fragment is attached.
     */
    private var mListener: VaccinationContract.View.ListInteractionListener? = null
    private var mAdapter: VaccinationRecyclerViewAdapter? = null
    /**
     * Read from the host activity's intent in onCreate; it is null when the extra is absent.
     */
    private var mScheduleId: String? = null

    /**
     * Reports whether the fragment is currently added to its activity.
     */
    override fun isActive(): Boolean = isAdded

    /**@inheritDoc*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(requireActivity()) {
            mScheduleId = intent.getStringExtra("schedule_id")
        }
        // mListener is already set here because onAttach runs before onCreate; the list starts
        // empty until showVaccinations fills it.
        mAdapter = VaccinationRecyclerViewAdapter(arrayListOf(), mListener)
    }

    /**@inheritDoc*/
    override fun onResume() {
        super.onResume()
        // setPresenter must have been called before the first resume, or this throws; start is
        // called again on each resume.
        mPresenter!!.start()
    }

    /**@inheritDoc*/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_schedule_vaccination_list, container, false)
    }

    /**@inheritDoc*/
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.schedule_description_text).setOnClickListener {
        }
        // Set up vaccinations recycler view
        initRecyclerView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the listener fails at once with a RuntimeException.
        if (context is VaccinationContract.View.ListInteractionListener)
            mListener = context
        else
            throw RuntimeException("$context must implement ListInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun showLoadingVaccinationsIndicator(isLoading: Boolean) {
        // The progress bar is looked up as nullable, so a layout without it leaves this a no-op.
        requireView().findViewById<ProgressBar?>(R.id.progress)?.apply {
            visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    override fun showChecks(checks: List<VaccinationCheck>) {
        // TODO: display checks for the schedule
    }

    override fun showScheduleDetails(description: String) {
        requireView().findViewById<TextView>(R.id.schedule_description_text).text = description
    }

    override fun showVaccinations(vaccinations: List<Vaccination>) {
        // Replaces the adapter's contents, hides the error or empty message and passes an empty
        // string to the host's hideFab.
        mAdapter!!.updateData(vaccinations)
        requireView().findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        mListener!!.hideFab("")
    }

    override fun showForm(id: String) {
        mListener!!.showForm(id)
    }

    override fun showLoadingVaccinationError(message: String) {
        // message_view is shared by the error and empty states; the error state sets only the
        // title and description, so the image keeps whatever was last set on it.
        requireView().findViewById<LinearLayout>(R.id.message_view).apply {
            visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.message_title).setText(R.string.vaccination_error_text)
            requireView().findViewById<TextView>(R.id.message_description).text = message
        }
    }

    override fun showNoVaccinations() {
        requireView().findViewById<LinearLayout>(R.id.message_view).apply {
            visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.message_title).setText(R.string.no_vaccination_found)
            requireView().findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_vaccination)
            requireView().findViewById<TextView>(R.id.message_description).setText(R.string.tap_to_add_vaccination_item)
        }
    }

    override fun showDeleteUndoItem(vaccination: Vaccination) {
        // TODO: implement undo delete
    }

    override fun showUndoDelete(vaccination: Vaccination, mills: Int) {
        // The snackbar is anchored to the recycler view, and mills goes to Snackbar.make as its
        // duration, so it can be a LENGTH constant or a count of milliseconds.
        val snackbar = Snackbar.make(requireView().findViewById(R.id.vaccination_list),
                "You have deleted ${vaccination.vaccine}.", mills)
        snackbar.setAction("Undo") {
            // Undo passes only the vaccination's id back to the presenter and then closes the
            // snackbar.
            mPresenter!!.undoDelete(vaccination.id)
            snackbar.dismiss()
        }
        snackbar.show()
    }

    override fun showSuccessfullySavedMessage() {
        //TODO show Successfully saved message
    }

    override fun showTotalVaccinations(totalVaccinations: String) {
        // The total arrives as already formatted text and is handed to the host unchanged.
        mListener!!.hideFab(totalVaccinations)
    }

    /**
     * Must run before onResume, which dereferences mPresenter.
     */
    override fun setPresenter(presenter: VaccinationContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * @inheritDoc
     */
    override fun showVaccinationDetailsUi(batchId: String) {
    }

    /**
     * Adapter callback; deleting is left entirely to the presenter.
     */
    override fun onDelete(vaccination: Vaccination) {
        mPresenter!!.deleteVaccination(vaccination)
    }

    override fun onEdit(vaccination: Vaccination) {
        mPresenter!!.editVaccination(vaccination)
    }


    /**
     * Sets up the vaccinations recycler view
     */
    private fun initRecyclerView() {
        // Attaches the adapter created in onCreate and then a vertical LinearLayoutManager; both
        // must be in place before the list can show rows.
        requireView().findViewById<RecyclerView>(R.id.vaccination_list)!!.apply {
            adapter = mAdapter
        }
        requireView().findViewById<RecyclerView>(R.id.vaccination_list).layoutManager =
                LinearLayoutManager(context)
    }

    override fun showVaccinations(vaccinations: Map<Int, List<Vaccination>>) {
        // TODO: implement groups of vaccinations
    }

    companion object {

        /**
         * Takes no arguments because the schedule id is read from the activity's intent, not from
         * fragment arguments.
         */
        fun newInstance() = VaccinationScheduleDetailsFragment()

    }
}
