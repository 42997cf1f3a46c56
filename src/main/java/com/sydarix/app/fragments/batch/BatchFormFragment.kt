/*
 * Shows a form for creating a batch of livestock and acts as the View side of BatchFromContract,
 * driven by a presenter handed in through setPresenter. The presenter must be set before the
 * fragment resumes, because onResume starts it and save calls it, both through !!. The presenter
 * can prefill the inputs through the set* callbacks. On save, the inputs are read and trimmed into
 * the string fields, checked, and given defaults where a field is optional, then parsed and passed
 * to saveBatch. The presenter then reports back through showBatchList, which toasts and finishes
 * the activity, or through showEmptyBatchError.
 */
package com.sydarix.app.fragments.batch

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.BatchFromContract
import com.sydarix.app.ui.components.BatchTypePicker
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.ui.components.ValidatorEditText
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.Validator
import com.sydarix.app.utils.licence.PaymentsActivity

/**
 * Create / Edit Batch Form
 */
class BatchFormFragment : BaseFragment(), BatchFromContract.View {

    companion object {
        fun newInstance(): BatchFormFragment {
            return BatchFormFragment().apply {
                arguments = Bundle()
            }
        }

    }

    /**
     * These fields are snapshots of the trimmed inputs, written by isFormValid on each save
     * attempt; save reads them with !! only after isFormValid has filled them in the same call.
     */
    private var mName: String? = null
    private var mSupplier: String? = null
    private var mType: String? = null
    private var mDate: String? = null
    private var mRate: String? = null
    private var mQuantity: String? = null
    private var mAge: String? = null
    /**
     * Stays null until setPresenter runs; any !! use before then throws.
     */
    private var mPresenter: BatchFromContract.Presenter? = null


    /**
     * Tied to isAdded, so it turns false once the fragment is detached from its activity.
     */
    override fun isActive(): Boolean {
        return isAdded
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_batch_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run here rather than earlier, since prepareValidation looks views up through
        // requireView.
        prepareValidation()
        requireView().findViewById<Button>(R.id.batch_save_btn).setOnClickListener { save() }
        requireView().findViewById<Button>(R.id.batch_cancel_btn).setOnClickListener { close() }
    }

    private fun prepareValidation() {
        // Sends the date picker's own validation messages to its TextInputLayout label;
        // onRemoveError clears the label by setting the error to null.
        requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(error: String) {
                requireView().findViewById<TextInputLayout>(R.id.batch_label_date).error = error
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.batch_label_date).error = null
            }
        })

        // The picker gets the activity's supportFragmentManager, not this fragment's child
        // manager.
        requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).setFragmentManager(requireActivity().supportFragmentManager)
        requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(error: String) {
                requireView().findViewById<TextInputLayout>(R.id.batch_label_type).error = error
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.batch_label_type).error = null
            }
        })
    }

    override fun onResume() {
        super.onResume()
        mPresenter!!.start()
    }

    /**
     * Validate and create a batch of livestock
     */
    internal fun save() {
        if (isFormValid()) {
            // Parsing happens only after validation passes, so quantity has already passed
            // isValidNumber.
            val quantity = mQuantity!!.toInt()
            // The rate goes through the same Currency.cleanNumbers step as the rate check in
            // isFormValid, so the text that is parsed is the text that was checked.
            val rate = Currency.cleanNumbers(mRate!!).toDouble()

            // The presenter expects arguments in this order: date, name, supplier, quantity, rate,
            // type, age.
            mPresenter!!.saveBatch(mDate!!, mName!!, mSupplier!!, quantity, rate, mType!!, mAge!!)
        }
    }

    /**
     * Check if user has entered valid data.
     */
    private fun isFormValid(): Boolean {
        // The predicate it <= ' ' strips spaces and every control character below a space from
        // both ends, not only plain whitespace.
        mName = requireView().findViewById<EditText>(R.id.batch_input_name).text.toString().trim { it <= ' ' }
        mSupplier = requireView().findViewById<EditText>(R.id.batch_input_supplier).text.toString().trim { it <= ' ' }
        mType = requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).text!!.toString().trim { it <= ' ' }
        mDate = requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).text!!.toString().trim { it <= ' ' }
        mRate = requireView().findViewById<EditText>(R.id.batch_input_rate).text.toString().trim { it <= ' ' }
        mQuantity = requireView().findViewById<EditText>(R.id.batch_input_quantity).text.toString().trim { it <= ' ' }
        mAge = requireView().findViewById<EditText>(R.id.batch_input_age).text.toString().trim { it <= ' ' }

        //validate info

        //name
        var isValid = true
        // isValid collects failures instead of returning early, so every invalid field shows its
        // error in the same pass.
        if (!Validator.isValidWord(mName)) {
            requireView().findViewById<TextInputLayout>(R.id.batch_label_name).error = "Please add a batch name."
            isValid = false
        }

        //supplier name is optional
        if (!Validator.isValidWord(mSupplier)) {
            // Supplier is never a failure; an invalid value is replaced with a placeholder.
            mSupplier = "Unknown Supplier"
        }

        //validate batch type
        if (!requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).isValid) {
            requireView().findViewById<TextInputLayout>(R.id.batch_label_type).error = "Please select the breed of chicken."
            isValid = false
        }

        //validate number of birds
        if (!Validator.isValidNumber(mQuantity)) {
            requireView().findViewById<TextInputLayout>(R.id.batch_label_quantity).error = "Please add the number of birds received."
            isValid = false
        }

        //validate batch age.
        if (!Validator.isValidNumber(mAge)) {
            // An age that is missing or not numeric defaults to "1" instead of failing the form.
            mAge = "1"
        }

        //validate date
        if (!requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).isValid) {
            // Only the flag is set here; the picker's message reaches its label through the
            // listener set up in prepareValidation.
            isValid = false
        }

        //validate rate
        if (mRate!!.isEmpty() || (Currency.cleanNumbers(mRate!!).toFloatOrNull() ?: 0f) == 0f) {
            // A rate fails when it is empty, when its cleaned text does not parse as a float (null
            // is treated as 0f), or when it parses to exactly zero. For example, a cleaned value
            // of "abc" gives null, then 0f, and is rejected.
            requireView().findViewById<TextInputLayout>(R.id.batch_label_rate).error = "Invalid amount"
            isValid = false
        }

        return isValid
    }

    private fun close() {
        // Ends the host activity without saving, so any entered values are dropped.
        requireActivity().finish()
    }

    override fun showEmptyBatchError() {
        // The snackbar is anchored to the date input, which only has to be attached to the view
        // tree to host it.
        Snackbar.make(requireView().findViewById<DatePickerEditText>(R.id.batch_input_date), "Not found", Snackbar.LENGTH_LONG).show()
    }

    override fun showBatchList() {
        // Called after a successful save: it confirms with a toast, then closes the host activity.
        Toast.makeText(context, "Saved", Toast.LENGTH_LONG).show()
        //quit
        requireActivity().finish()
    }

    /**
     * The presenter may call this with the new batch's details, but this view ignores the call.
     */
    override fun createInitialExpense(batchId: String, date: String, quantity: Int, rate: Double) {
        //do nothing
    }

    /**
     * This and the other set* methods overwrite the matching input with presenter-supplied text,
     * and they need the view to exist.
     */
    override fun setDate(date: String) {
        requireView().findViewById<DatePickerEditText>(R.id.batch_input_date).setText(date)
    }

    override fun setName(name: String) {
        requireView().findViewById<EditText>(R.id.batch_input_name).setText(name)
    }

    override fun setQuantity(quantity: String) {
        requireView().findViewById<EditText>(R.id.batch_input_quantity).setText(quantity)
    }

    override fun setRate(rate: String) {
        requireView().findViewById<EditText>(R.id.batch_input_rate).setText(rate)
    }

    override fun setSupplier(supplier: String) {
        requireView().findViewById<EditText>(R.id.batch_input_supplier).setText(supplier)
    }

    override fun setType(type: String) {
        requireView().findViewById<BatchTypePicker>(R.id.batch_input_type).setText(type)
    }

    override fun setAge(age: String) {
        requireView().findViewById<EditText>(R.id.batch_input_age).setText(age)
    }

    override fun setPresenter(presenter: BatchFromContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Display a prompt for user to upgrade
     */
    private fun showLicenceDialog() {
        // The dialog uses the hosting context and offers two choices, Cancel and Upgrade.
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Upgrade")
        builder.setMessage(getText(R.string.upgrade))

        builder.setNegativeButton("Cancel") { dialog: DialogInterface, which: Int ->
            dialog.dismiss()
        }

        // The dialog is dismissed before PaymentsActivity is started with the same context.
        builder.setPositiveButton("Upgrade") { dialog: DialogInterface, which: Int ->
            dialog.dismiss()
            PaymentsActivity.start(requireContext())
        }

        builder.create().show()
    }

}
