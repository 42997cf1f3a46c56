/*
 * Shows batches grouped into sections in a RecyclerView and serves as the view side of
 * BatchListContract. A presenter is supplied through setPresenter and started on each onResume. It
 * then drives the screen by calling showBatches, showNoBatches, showLoadingBatchError and
 * setLoadingIndicator. The host activity must implement OnBatchListInteractionListener: onAttach
 * enforces this, onCreate passes it to the adapters, and progress and ad requests are forwarded to
 * it. One message_view is hidden whenever grouped data arrives and is reused for both the empty
 * state and the error state.
 */
package com.sydarix.app.fragments.batch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.activities.batch.BatchFormActivity
import com.sydarix.app.activities.batch.BatchHomeActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.BatchListContract
import com.sydarix.app.ui.adapters.BatchListAdapter
import com.sydarix.app.ui.adapters.BatchSectionedAdapter

import java.util.ArrayList
import java.util.LinkedHashMap

class BatchListFragment : BaseFragment(), BatchListContract.View {
    private var mListener: OnBatchListInteractionListener? = null
    private var adapter: BatchListAdapter? = null
    /**
     * Adapter bound to batch_list; it receives batches grouped under String keys.
     */
    private var mAdapter: BatchSectionedAdapter? = null
    /**
     * Supplied from outside through setPresenter; until then it is null and onResume does nothing.
     */
    private var mPresenter: BatchListContract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = BatchListAdapter(ArrayList(0), mListener)
        // The fragment lifecycle runs onAttach before onCreate, so mListener is already set here;
        // the !! throws if it is not. The empty LinkedHashMap starts the list with no sections,
        // and its ordering keeps sections in insertion order.
        mAdapter = BatchSectionedAdapter(LinkedHashMap(), mListener!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_batch_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.batch_list).layoutManager =
            LinearLayoutManager(context)
        // Only the sectioned adapter is attached. It stays attached across data changes, which
        // showBatches and showNoBatches push into it.
        requireView().findViewById<RecyclerView>(R.id.batch_list).adapter = mAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBatchListInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnBatchListInteractionListener"
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // start() runs on every resume, so the presenter is started again each time the screen
        // comes back to the foreground.
        if (mPresenter != null) {
            mPresenter!!.start()
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun setLoadingIndicator(active: Boolean) {
        // The progress UI lives in the host activity, so the flag is only forwarded.
        mListener!!.showProgress(active)
    }

    override fun showLoadingMore(isLoadingMore: Boolean) {
    }

    override fun showBatches(batches: List<Batch>) {
        requireView().findViewById<View>(R.id.message_view).visibility = View.GONE
        adapter!!.updateData(batches)
    }

    /**
     * Hides any empty or error message left by an earlier call, replaces all sections with the new
     * map, then asks the host to show an ad.
     */
    override fun showBatches(batches: Map<String, List<Batch>>) {
        requireView().findViewById<View>(R.id.message_view).visibility = View.GONE
        mAdapter!!.updateData(batches)
        mListener!!.showAd()
    }

    override fun showAddBatch() {
        // Passes null where showBatchDetailsUi passes a batch id.
        BatchFormActivity.start(requireContext(), null)
    }

    override fun showBatchDetailsUi(batchId: String) {
        BatchHomeActivity.start(requireContext(), batchId)
    }

    override fun showBatchDeletedMessage() {
    }

    override fun showSuccessfullySavedMessage() {}
    override fun showFirstLaunch() {

    }

    override fun showCountBadge(count: Int) {
    }

    override fun showLoadingBatchError(message: String) {
        mListener!!.showProgress(false)
        // The snackbar is anchored on batch_list. The same message then stays on screen in
        // message_view, with the retry text below it.
        Snackbar.make(requireView().findViewById(R.id.batch_list), message, Snackbar.LENGTH_LONG)
            .show();
        requireView().findViewById<View>(R.id.message_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.chicken_house)
        requireView().findViewById<TextView>(R.id.message_title).text = message
        requireView().findViewById<TextView>(R.id.message_description).setText(R.string.retry)
    }

    override fun showNoBatches() {
        mListener!!.showProgress(false)
        // The empty map clears sections left from an earlier load, so old batches do not stay
        // visible behind the empty-state message.
        mAdapter!!.updateData(LinkedHashMap())
        requireView().findViewById<View>(R.id.message_view).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.chicken_house)
        requireView().findViewById<TextView>(R.id.message_title).setText(R.string.no_batch)
        requireView().findViewById<TextView>(R.id.message_description).setText(R.string.no_batch_found)
    }

    override fun isActive(): Boolean {
        // True only while the fragment is added to an activity, which lets callers skip updates to
        // a detached view.
        return isAdded
    }

    override fun setPresenter(presenter: BatchListContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnBatchListInteractionListener {
        fun onBatchListFragmentInteraction(batch: Batch)
        fun showProgress(isLoading: Boolean)
        fun showAd()
    }

    companion object {
        fun newInstance(): BatchListFragment {
            val fragment = BatchListFragment()
            val args = Bundle()
            // The Bundle is empty; setting it gives the fragment a non-null arguments object.
            fragment.arguments = args
            return fragment
        }
    }
}
