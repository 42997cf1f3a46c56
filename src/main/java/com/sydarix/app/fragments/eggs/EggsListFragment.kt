/*
 * Shows saved egg records in a RecyclerView and acts as the View for a list presenter. Row actions
 * arrive through the item listener and go to the presenter as edit or delete requests. The
 * presenter answers through showEggs, showNoEggs, showConfirmDelete and the other View calls.
 * Progress, empty state, totals, opening the form and permissions are forwarded to the host
 * activity, which must implement the list listener. onResume calls presenter.start, so
 * setPresenter must run before the fragment resumes.
 */
package com.sydarix.app.fragments.eggs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.EggsListContract
import com.sydarix.app.ui.adapters.EggsRecyclerViewAdapter
import com.sydarix.app.utils.DateUtils

class EggsListFragment : BaseFragment(), EggsListContract.View, EggsListContract.View.EggsItemInteractionListener {
    private var mListener: EggsListContract.View.ListInteractionListener? = null
    private var mPresenter: EggsListContract.Presenter? = null

    private var adapter: EggsRecyclerViewAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eggs_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    private fun initRecyclerView() {
        // The adapter starts with an empty list and takes this fragment as its item listener. Rows
        // arrive later through showEggs.
        adapter = EggsRecyclerViewAdapter(ArrayList(0), requireView().findViewById(R.id.eggs_list), this)
        requireView().findViewById<RecyclerView>(R.id.eggs_list).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.eggs_list).adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at once if the host does not implement the list listener, since most View calls
        // use it with !!.
        mListener = if (context is EggsListContract.View.ListInteractionListener) {
            context
        } else {
            throw RuntimeException(context.toString() + " must implement EggsListInteractionListener")
        }
    }

    override fun onResume() {
        super.onResume()
        // start is called on every resume, not only when the fragment is first created.
        mPresenter!!.start()
    }

    override fun isActive(): Boolean = isAdded

    override fun setLoadingIndicator(active: Boolean) {
        mListener!!.showProgress(active)
    }

    override fun showEggs(eggs: List<Eggs>) {
        // Showing data always hides the empty state; only showNoEggs turns it on.
        adapter!!.updateData(eggs)
        mListener!!.showEmpty(false)
    }

    override fun showNoEggs() {
        mListener!!.showEmpty(true)
    }

    override fun showConfirmDelete(eggs: Eggs, mills: Int) {
        // mills is passed straight through as the Snackbar duration. presenter.delete runs only if
        // the Delete action is tapped.
        Snackbar.make(requireView().findViewById(R.id.eggs_list), "Delete eggs for ${DateUtils.parseDateToddMMyyyy(eggs.date)}", mills)
                .setAction("Delete") { mPresenter!!.delete(eggs) }
                .show()
    }

    override fun showSuccessfullySavedMessage() {}

    override fun showEdit(id: String) {
        mListener!!.showForm(id)
    }

    override fun showTotalEggs(total: String) {
        mListener!!.showTotal(total)
    }

    override fun applyPermissions(role: String) {
        // The role is applied to the adapter's rows and to the host.
        adapter!!.applyPermissions(role)
        mListener!!.applyPermissions(role)
    }

    override fun setPresenter(presenter: EggsListContract.Presenter) {
        mPresenter = presenter
    }

    override fun onDelete(eggs: Eggs, position: Int) {
        // A row's delete request goes to presenter.deleteEggs, not to delete, which only the
        // confirm action calls.
        mPresenter!!.deleteEggs(eggs)
    }

    override fun onEdit(eggs: Eggs) {
        mPresenter!!.edit(eggs)
    }

    companion object {
        fun newInstance(): EggsListFragment {
            return EggsListFragment()
        }
    }
}
