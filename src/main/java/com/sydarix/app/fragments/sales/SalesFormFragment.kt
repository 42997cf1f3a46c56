/*
 * A fragment that shows an expandable form for entering or editing one sale, backed by a
 * SalesViewModel shared with the hosting activity. LiveData observers copy the farm id, sale id
 * and current sale into fields, fill the inputs when a sale arrives, and open or close the panel
 * as the editing flag changes, clearing everything on close. Saving runs isFormValid, which both
 * checks the inputs and rebuilds mSale from them; save then creates or updates depending on
 * whether a sale id is known. A Batch filter seen on the view model is remembered so that a newly
 * opened form starts on that batch.
 */
package com.sydarix.app.fragments.sales

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.components.BatchEditText
import com.sydarix.app.ui.components.CurrencyInput
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.ui.components.ProductsEditText
import com.sydarix.app.ui.components.ValidatorEditText
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.Validator
import com.sydarix.app.viewmodels.SalesViewModel
import com.sydarix.app.viewmodels.ViewModelFactory
import net.cachapa.expandablelayout.ExpandableLayout
import java.util.UUID

class SalesFormFragment : BaseFragment() {

    /**
     * Obtained from the activity's ViewModelProvider, so other fragments of the same activity get
     * this same instance and share its state.
     */
    private lateinit var viewModel: SalesViewModel

    /**
     * store batchId of current filter (if applies)
     */
    var mBatchId: String = ""

    private var mPanel: ExpandableLayout? = null
    /**
     * Holds the latest sale from the view model, but isFormValid overwrites it with the values
     * read from the inputs, so save sends the form's contents rather than the loaded sale.
     */
    private var mSale: Sale? = null
    /**
     * Null means a new sale: save then creates instead of updating, and isFormValid generates a
     * random UUID for it.
     */
    private var mSaleId: String? = null
    private var mFarmId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory builds the view model around the sales repository returned by
        // RepositoryUtils for this context.
        viewModel = ViewModelProvider(
            requireActivity(), ViewModelFactory.SalesViewModelFactory(
                RepositoryUtils.getSalesLiveRepo(requireContext())
            )
        ).get(SalesViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sales_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be looked up before the isEditing observer runs, since that observer dereferences
        // mPanel with !!.
        mPanel = view.findViewById(R.id.sales_form_panel) as ExpandableLayout?

        prepareValidation()

        requireView().findViewById<Button>(R.id.sales_save).setOnClickListener {
            save()
        }
        requireView().findViewById<Button>(R.id.sales_discard).setOnClickListener {
            cancel()
        }

        // Observers are bound to viewLifecycleOwner, so they stop with the view and are registered
        // again on the next onViewCreated.
        viewModel.farmId.observe(viewLifecycleOwner, Observer { farmId ->
            mFarmId = farmId
        })
        viewModel.saleId.observe(viewLifecycleOwner, Observer { saleId ->
            mSaleId = saleId
        })
        viewModel.sale.observe(viewLifecycleOwner, Observer { sale ->
            mSale = sale

            // A null sale only resets mSale and leaves the inputs as they are.
            if (sale != null)
                setSale(sale)
        })
        viewModel.isEditing.observe(viewLifecycleOwner, Observer { isEditing ->
            mPanel!!.setExpanded(isEditing)

            // Closing the panel wipes inputs, errors and the sale id; opening it preselects the
            // batch from the last Batch filter, which stays an empty string if none was seen.
            if (!isEditing) {
                clearInputs()
            } else {
                requireView().findViewById<BatchEditText>(R.id.sales_input_batch)
                    .setBatchId(mBatchId)
            }

        })
        viewModel.filter.observe(viewLifecycleOwner, Observer { filter ->
            if (filter != null) {
                val type = filter.type
                val value = filter.id

                // Only filters of type "Batch" change mBatchId; other types keep the previous
                // value.
                if (type == "Batch") {
                    this.mBatchId = value
                }
            }
        })
    }

    /**
     * Every lookup here uses requireView, so this runs from onViewCreated once the view exists.
     */
    private fun prepareValidation() {
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate)
            .setOnEditorActionListener(object: TextView.OnEditorActionListener {
                // The keyboard's Done action on the rate field submits the form like the save
                // button; returning true marks the action as handled.
                override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    return if (actionId == EditorInfo.IME_ACTION_DONE) {
                        save()
                        true
                    } else {
                        false
                    }
                }
            })

        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).setFragmentManager(childFragmentManager)
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch).setFragmentManager(childFragmentManager)

        // Each validating input reports through an ErrorListener, which this fragment routes to
        // the TextInputLayout wrapping it; onRemoveError hides the message by setting the error to
        // null.
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(errorMessage: String) {
                requireView().findViewById<TextInputLayout>(R.id.sales_label_item).error =
                    errorMessage
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.sales_label_item).error =
                    null
            }
        })
        requireView().findViewById<DatePickerEditText>(R.id.sales_input_date)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(errorMessage: String) {
                requireView().findViewById<TextInputLayout>(R.id.sales_label_date).error =
                    errorMessage
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.sales_label_date).error =
                    null
            }
        })
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(errorMessage: String) {
                requireView().findViewById<TextInputLayout>(R.id.sales_label_rate)?.error =
                    errorMessage
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.sales_label_rate)?.error =
                    null
            }
        })
        // Quantity has no validator listener: its error is set directly by isFormValid and cleared
        // here when the field regains focus.
        requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity)
            .setOnFocusChangeListener(object :
            View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    requireView().findViewById<TextInputLayout>(R.id.sales_label_quantity).error =
                        null
                }
            }
        })
    }

    /**
     * isFormValid must run first because it rebuilds mSale from the inputs. If validation fails
     * nothing is sent and only the field errors remain.
     */
    internal fun save() {
        if (isFormValid()) {
            if (mSaleId == null) {
                viewModel.createSale(mSale!!)
            } else {
                viewModel.updateSale(mSale!!)
            }
        }
    }

    internal fun cancel() {
        // Nothing is cleared here; clearing happens in the isEditing observer when that flag turns
        // false.
        viewModel.stopEditing()
    }

    /**
     * Rate and quantity are shown via toString, so a rate of 12.5f appears as "12.5"; the batch is
     * selected by id, not by text.
     */
    private fun setSale(sale: Sale) {
        requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).setText(sale.date)
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).setText(sale.item)
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate)
            .setText(sale.rate.toString())
        requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity)
            .setText(sale.quantity.toString())
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch)
            .setBatchId(sale.batchId)
    }

    private fun clearInputs() {
        requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity).setText(null)
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).setText(null)
        // Besides emptying the product text, this makes the product field non-focusable.
        requireView().findViewById<ProductsEditText>(R.id.sales_input_item).setFocusable(false)
        requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).setText(null)
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch).setText(null)
        requireView().findViewById<BatchEditText>(R.id.sales_input_batch).setBatchId(null)

        requireView().findViewById<TextInputLayout>(R.id.sales_label_date).error = null
        requireView().findViewById<TextInputLayout>(R.id.sales_label_item).error = null
        requireView().findViewById<TextInputLayout>(R.id.sales_label_quantity).error = null
        requireView().findViewById<TextInputLayout>(R.id.sales_label_rate).error = null

        // Goes through the view model so the saleId observer sets mSaleId to null, making the next
        // save a create.
        viewModel.setSaleId(null)
    }

    private fun isFormValid(): Boolean {
        // The !! on each text assumes every input returns non-null text.
        val date = requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).text!!.toString().trim()
        val item = requireView().findViewById<ProductsEditText>(R.id.sales_input_item).text!!.toString().trim()
        var quantity = requireView().findViewById<TextInputEditText>(R.id.sales_input_quantity).text!!.toString().trim()
        // The rate text passes through Currency.cleanNumbers before it is parsed as a number
        // below.
        val rate = Currency.cleanNumbers(requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).text!!.toString().trim())
        val batchId = requireView().findViewById<BatchEditText>(R.id.sales_input_batch).getBatchId()

        // Empty quantity input is treated as 0
        val quantityInput = if (quantity.isEmpty()) {
            "0"
        } else {
            quantity
        }

        var isValid = true

        // Checks continue after a failure, so every invalid field shows its error in the same
        // pass.
        if (!requireView().findViewById<DatePickerEditText>(R.id.sales_input_date).isValid) {
            isValid = false
        }

        if (!requireView().findViewById<ProductsEditText>(R.id.sales_input_item).isValid) {
            isValid = false
        }

        // The quantity must pass Validator.isValidNumber and also parse as an Int: "2.5" fails
        // toIntOrNull, while an empty field has already become "0".
        if (!Validator.isValidNumber(quantityInput) || quantityInput.toIntOrNull() == null) {
            requireView().findViewById<TextInputLayout>(R.id.sales_label_quantity).error =
                "Quantity must be at least 1."
            isValid = false
        }

        if (!requireView().findViewById<CurrencyInput>(R.id.sales_input_rate).isValid) {
            isValid = false
        }

        // The sale is built whether or not the form is valid. A missing sale id gets a fresh UUID
        // on each call, an unparsable rate becomes 0f and an unparsable quantity 0.
        val saleId = mSaleId ?: UUID.randomUUID().toString()
        val farmId = mFarmId
        val rateInput = rate.toFloatOrNull() ?: 0f
        val quantityInput2 = quantityInput.toIntOrNull() ?: 0

        // Arguments are positional; the remaining ones are fixed empty strings and 0L values
        // rather than input from the form.
        mSale = Sale(saleId, batchId, farmId, "", date, item, rateInput, quantityInput2, "", 0L, "", 0L)

        return isValid
    }
}
