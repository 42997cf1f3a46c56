/*
 * Shows one batch's fields in the fragment_batch_details layout, acting as the view side of
 * BatchDetailsContract. A presenter is injected through setPresenter and started on each resume,
 * and it then drives the show methods, which write text into the layout's TextViews. Events for
 * the host, a loaded batch or a role to apply, go to the hosting activity through
 * OnBatchDetailsFragmentInteractionListener. Edit and add-user requests open their activities
 * directly. setPresenter must run before the first resume, and the host must implement the
 * listener.
 */
package com.sydarix.app.fragments.batch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sydarix.app.R
import com.sydarix.app.activities.batch.AddUserActivity
import com.sydarix.app.activities.batch.BatchFormActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.BatchDetailsContract

class BatchDetailsFragment : BaseFragment(), BatchDetailsContract.View {

    /**
     * Points at the host activity between onAttach and onDetach and is null outside that span, so
     * showDetails and applyPermissions need the fragment attached.
     */
    private var mListener: OnBatchDetailsFragmentInteractionListener? = null

    /**
     * onResume dereferences this with !!, so setPresenter has to be called before the fragment
     * first resumes.
     */
    private var mPresenter: BatchDetailsContract.Presenter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_batch_details, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Checking at attach time makes a host without the listener fail as soon as the fragment
        // attaches.
        if (context is OnBatchDetailsFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString()
                    + " must implement OnBatchDetailsFragmentInteractionListener")
        }
    }

    override fun onResume() {
        super.onResume()
        // Called again each time the fragment returns to the foreground, for example after the
        // edit or add-user activity closes.
        mPresenter!!.start()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun showLoadingBatch(hasBegun: Boolean) {

    }

    override fun showErrorLoading(message: String) {

    }

    override fun showDetails(batch: Batch) {
        mListener!!.onBatchDetailsInteraction(batch)
    }

    override fun showName(name: String) {
        // view!! needs the inflated layout, so show methods must run after onCreateView and before
        // the view is destroyed; the same name fills two TextViews.
        view!!.findViewById<TextView>(R.id.batch_name_textView).text = name
        view!!.findViewById<TextView>(R.id.batch_name).text = name
    }

    override fun showDate(date: String) {
        view!!.findViewById<TextView>(R.id.batch_date_textView).text = date
    }

    override fun showAge(age: String) {

    }

    override fun showQuantity(quantity: String) {
        view!!.findViewById<TextView>(R.id.batch_quantity_textView).text = quantity
    }

    override fun showSupplier(supplier: String) {
        view!!.findViewById<TextView>(R.id.batch_supplier_textView).text = supplier
    }

    override fun showRate(rate: String) {
        view!!.findViewById<TextView>(R.id.batch_rate_textView).text = rate
    }

    override fun showBreed(breed: String) {
        view!!.findViewById<TextView>(R.id.batch_breed_textView).text = breed
    }

    override fun showEditBatch(batchId: String) {
        BatchFormActivity.start(requireContext(), batchId)
    }

    override fun showNotFound() {

    }

    override fun applyPermissions(role: String) {
        mListener!!.onApplyPermissions(role)
    }

    override fun showAddUser(mBatchId: String, name: String) {
        AddUserActivity.start(requireContext(), mBatchId, name)
    }

    override fun setPresenter(presenter: BatchDetailsContract.Presenter) {
        mPresenter = presenter
    }

    override fun isActive(): Boolean {
        // Lets the presenter check the fragment is still added before pushing results.
        return isAdded
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnBatchDetailsFragmentInteractionListener {
        fun onBatchDetailsInteraction(batch: Batch)

        fun onApplyPermissions(role: String?)
    }

    companion object {

        fun newInstance(): BatchDetailsFragment {
            return BatchDetailsFragment()
        }
    }
}
