/*
 * A read-only, clickable text field that loads the current farm's batches as soon as it is built
 * and lets the user pick one from a dialog of names sorted by name. The loaded batches and the
 * selected id live in file-level properties, so every instance and the nested dialog share them.
 * Picking a batch, or a later load or setBatchId that matches the stored id, writes the batch name
 * into the field and calls the selection callback. No dialog opens until the host calls
 * setFragmentManager, and errors are reported through the listener given to setOnErrorListener.
 */
package com.sydarix.app.ui.components

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.sydarix.app.R
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.Validator
import java.util.Collections

/**
 * A Special EditText which allows user to select a batch
 */

class BatchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
) : TextInputEditText(context, attrs),
    View.OnClickListener,
    ValidatorEditText,
    BatchDataSource.LoadBatchesCallback {
    /**
     * Starts as a no-op, so a selection or setCurrentBatch can call it before the host sets a
     * callback.
     */
    private var onBatchSelected: (Batch) -> Unit = {}
    /**
     * Stays null until setFragmentManager is called; while it is null, a click only clears the
     * error.
     */
    private var fragmentManager: FragmentManager? = null

    init {
        isClickable = true
        setOnClickListener(this)
        // Not focusable, so the user cannot type here and the text changes only through the picker
        // or setBatchId.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
        // The result comes back later through onBatchesLoaded or onDataNotAvailable.
        RepositoryUtils.getBatchRepo(context)
            .getAllBatches(PreferenceUtils.getFarmId(), this)
    }

    override fun onClick(view: View) {
        mListener?.onRemoveError()
        val dialog = BatchPickerDialog()
        dialog.setOnOptionItemClickListener(
            object : BatchPickerDialog.OnOptionItemClicked {
                override fun onItem(batch: Batch) {
                    setText(batch.name)
                    batchId = batch.id
                    onBatchSelected(batch)
                    dialog.dismiss()
                }
            },
        )
        // The dismiss listener can be set after show because the dialog reads dismissListener only
        // in onCreateView, which runs after the show transaction executes.
        fragmentManager?.let { manager ->
            dialog.show(manager, "")
            dialog.setOnDismissListener {
                mListener?.let {
                    // If the field is still not a valid word when the picker closes, for example
                    // because nothing was picked, the error is shown.
                    if (!Validator.isValidWord(
                            text!!.toString().trim { it <= ' ' },
                        )
                    ) {
                        it.onShowError("Please select a Batch.")
                    }
                }
            }
        }
    }

    private var mListener: ValidatorEditText.ErrorListener? = null

    override fun isValid(): Boolean {
        val isValid = Validator.isValidWord(text!!.toString().trim { it <= ' ' })
        if (!isValid) {
            mListener?.onShowError("Invalid Category")
        }
        return isValid
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        this.mListener = listener
    }

    /**
     * Sets the function which is called when a Batch is selected.
     *
     * @param onSelected a function which receives a Batch
     */
    fun setOnBatchSelected(onSelected: (Batch) -> Unit) {
        this.onBatchSelected = onSelected
    }

    fun setFragmentManager(manager: FragmentManager) {
        this.fragmentManager = manager
    }

    /**
     * Lists the names of the shared batches; row i maps to batches[i] only because getBatches
     * sorts that same list in place first.
     */
    class BatchPickerDialog : DialogFragment() {
        private var adapter: OptionsAdapter? = null
        private var mListener: OnOptionItemClicked? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = OptionsAdapter(activity as Context, getBatches(batches))
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            val rootView = inflater.inflate(R.layout.options_list_view, container, false)
            val listView = rootView.findViewById<ListView>(R.id.options_list)
            listView.adapter = adapter
            // onItem returns Unit, so dismiss() runs only when no listener is set.
            listView.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, i, _ ->
                    mListener?.onItem(batches[i]) ?: dismiss()
                }
            dialog?.setTitle("Select a Batch")
            rootView.findViewById<View>(R.id.option_input_layout).visibility = View.GONE
            // Setting the dialog's dismiss listener replaces the fragment's own one, so the
            // fragment's onDismiss is called first and then the external listener.
            dismissListener?.let { listener ->
                dialog?.setOnDismissListener {
                    onDismiss(it)
                    listener.onDismiss(it)
                }
            }
            return rootView
        }

        // Sorts the shared batch list in place so that list positions match the shown names.
        private fun getBatches(batches: List<Batch>?): Array<String> {
            Collections.sort(batches!! as MutableList<Batch>) { batch1, batch2 ->
                batch1.name.compareTo(batch2.name)
            }
            return batches.map { it.name }.toTypedArray()
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            this.mListener = listener
        }

        internal fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
            dismissListener = onDismissListener
        }

        interface OnOptionItemClicked {
            fun onItem(batch: Batch)
        }
    }

    /**
     * Replaces the shared list, then applies any id set before loading finished.
     */
    override fun onBatchesLoaded(data: List<Batch>) {
        batches = data
        setCurrentBatch()
    }

    override fun onDataNotAvailable() {
        // Do nothing
    }

    /**
     * Uses a reference comparison, so an equal id held in a different String object still passes
     * and re-applies the selection; a null id is stored as "".
     */
    fun setBatchId(id: String?) {
        if (id !== batchId) {
            batchId = id ?: ""
            setCurrentBatch()
        }
    }

    /**
     * Checks every batch, and each match sets the text and fires the callback; if nothing matches,
     * the text stays as it was.
     */
    private fun setCurrentBatch() {
        batches.forEach {
            if (it.id == batchId) {
                setText(it.name)
                onBatchSelected(it)
            }
        }
    }

    fun getBatchId() = batchId
}

/**
 * Declared at file level, so one value is shared by all BatchEditText instances and kept from one
 * instance to the next.
 */
private var batchId: String = ""
private var batches: List<Batch> = ArrayList()
