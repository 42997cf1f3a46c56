/*
 * Runs an expense entry form inside an expandable panel, driven by an ExpensesViewModel shared
 * through the activity. Observers copy the view model's expense id, farm id and batch filter into
 * fields. The isEditing flag expands the panel and restores the batch, or collapses it and clears
 * every input. Saving, from the button or the keyboard's done action on the amount field, calls
 * isFormValid to check the inputs and build mExpense, then creates or updates it depending on
 * whether an expense id was received. The view model must exist in onCreate before initViewModel
 * runs in onViewCreated.
 */
package com.sydarix.app.fragments.expenses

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
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.components.BatchEditText
import com.sydarix.app.ui.components.CurrencyInput
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.ui.components.ExpenseCategoryEditText
import com.sydarix.app.ui.components.ValidatorEditText
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.Validator
import com.sydarix.app.viewmodels.ExpensesViewModel
import com.sydarix.app.viewmodels.ViewModelFactory
import java.util.UUID
import net.cachapa.expandablelayout.ExpandableLayout

class ExpensesFormFragment : BaseFragment() {
    private lateinit var mPanel: ExpandableLayout
    /**
     * Set by setExpense or rebuilt by each isFormValid call; its status carries into the next
     * built expense and defaults to "normal" while this is null.
     */
    private var mExpense: Expense? = null
    /**
     * Filled from a "Batch" filter and from the batch input on each validation, and pushed into
     * the batch input when editing starts; it may still be the empty string then.
     */
    private var mBatchId: String? = ""
    /**
     * Comes from the view model; if still null when the form is validated, PreferenceUtils.farmId
     * is used instead.
     */
    private var farmId: String? = null
    /**
     * Null means a new expense: saveExpense then creates instead of updating, and isFormValid
     * generates a random UUID for the id.
     */
    private var expenseId: String? = null

    private lateinit var viewModel: ExpensesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val owner = requireActivity()
        val liveRepo = RepositoryUtils.getExpensesLiveRepo(context)
        val batchRepo = RepositoryUtils.getBatchRepo(context)
        val factory = ViewModelFactory.ExpensesViewModelFactory(liveRepo, batchRepo)
        // With the activity as owner, the provider returns the instance kept for the activity, so
        // state set by other screens using that owner is seen here.
        viewModel = ViewModelProvider(owner, factory)[ExpensesViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_expenses_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPanel = view.findViewById(R.id.expenses_form_panel)

        // Uses requireView(), so it can only run once the layout has been inflated.
        this.prepareValidation()

        requireView().findViewById<Button>(R.id.expense_discard).setOnClickListener { discardExpense() }
        requireView().findViewById<Button>(R.id.expense_save).setOnClickListener { saveExpense() }

        this.initViewModel()
    }

    private fun initViewModel() {
        viewModel.expenseId.observe(viewLifecycleOwner, Observer {
            expenseId = it
        })

        viewModel.farmId.observe(viewLifecycleOwner, Observer {
            farmId = it
        })

        viewModel.isEditing.observe(viewLifecycleOwner, Observer {
            mPanel.setExpanded(it)
            // On false the panel collapses and clearInputs resets fields, errors, the batch and
            // the expense id.
            if (!it) {
                clearInputs()
            } else {
                // Restores the batch last chosen by the filter, so a new expense starts in the
                // filtered batch.
                requireView().findViewById<BatchEditText>(R.id.expense_input_batch)
                    .setBatchId(mBatchId)
            }
        })

        viewModel.expense.observe(viewLifecycleOwner, Observer {
            // A null expense leaves the current inputs as they are.
            if (it != null) {
                setExpense(it)
            }
        })

        // Uses the fragment itself as lifecycle owner, unlike the other observers, which use the
        // view's lifecycle.
        viewModel.filter.observe(this, Observer {
            it?.run {
                // Only "Batch" filters change mBatchId; any other type leaves the previous value
                // in place.
                when (this.type) {
                    "Batch" ->
                        mBatchId = this.id
                }
            }
        })

    }

    private fun prepareValidation() {
        val batchInput = requireView().findViewById<BatchEditText>(R.id.expense_input_batch)
        batchInput.setFragmentManager(requireActivity().supportFragmentManager)

        val categoryInput = requireView().findViewById<ExpenseCategoryEditText>(R.id.expense_input_category)
        categoryInput.setFragmentManager(requireActivity().supportFragmentManager)

        requireView().findViewById<CurrencyInput>(R.id.expense_input_amount)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView, i: Int, keyEvent: KeyEvent?): Boolean {
                    var handled = false

                    // Only the done action saves; returning false for any other action leaves it
                    // to the default handling.
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        // save
                        saveExpense()
                        handled = true
                    }

                    return handled
                }
            })

        val dateInput = requireView().findViewById<DatePickerEditText>(R.id.expense_input_date)
        // The validating inputs report errors through these listeners, which show them on the
        // surrounding TextInputLayout labels.
        dateInput.setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(error: String) {
                requireView().findViewById<TextInputLayout>(R.id.expense_label_date).error = error
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.expense_label_date).error = null
            }
        })

        categoryInput.setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(error: String) {
                requireView().findViewById<TextInputLayout>(R.id.expense_label_category).error = error
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.expense_label_category).error = null
            }
        })

        requireView().findViewById<CurrencyInput>(R.id.expense_input_amount)
            .setOnErrorListener(object : ValidatorEditText.ErrorListener {
                override fun onShowError(error: String) {
                    requireView().findViewById<TextInputLayout>(R.id.expense_label_amount).error = error
                }

                override fun onRemoveError() {
                    requireView().findViewById<TextInputLayout>(R.id.expense_label_amount).error = null
                }
            })

        val descriptionInput = requireView().findViewById<TextInputEditText>(R.id.expense_input_description)
        // The description has no error listener; its error is set only by isFormValid and cleared
        // when the field gains focus.
        descriptionInput.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, b: Boolean) {
                if (b) {
                    requireView().findViewById<TextInputLayout>(R.id.expense_label_description).error = null
                }
            }
        }
    }

    // Validates the inputs and also builds mExpense from them, whatever the result.
    private fun isFormValid(): Boolean {
        val category = requireView().findViewById<ExpenseCategoryEditText>(R.id.expense_input_category).text!!.toString().trim()
        val date = requireView().findViewById<DatePickerEditText>(R.id.expense_input_date).text!!.toString().trim()
        val amount = Currency.cleanNumbers(requireView().findViewById<CurrencyInput>(R.id.expense_input_amount).text!!
            .toString().trim())
        val description = requireView().findViewById<TextInputEditText>(R.id.expense_input_description).text!!.toString().trim()
        // Reads the batch back from the input, so a batch chosen by hand replaces the one taken
        // from the filter.
        mBatchId = batchInput().getBatchId()

        if (farmId == null) {
            farmId = PreferenceUtils.farmId
        }

        val amountInput = requireView().findViewById<CurrencyInput>(R.id.expense_input_amount)

        var isFormValid = true

        // Each check runs without stopping early, so all missing fields show their errors at the
        // same time.
        if (!Validator.isValidWord(date)) {
            requireView().findViewById<TextInputLayout>(R.id.expense_label_date).error = "Please select a date."
            isFormValid = false
        }

        if (!Validator.isValidWord(category)) {
            requireView().findViewById<TextInputLayout>(R.id.expense_label_category).error = "Please select a category."
            isFormValid = false
        }
        if (!Validator.isValidWord(description)) {
            requireView().findViewById<TextInputLayout>(R.id.expense_label_description).error = "Please specify what you " +
                    "spent on."
            isFormValid = false
        }

        // Amount validity comes from the CurrencyInput itself, whose errors reach the label
        // through the listener set in prepareValidation.
        val result = amountInput.isValid && isFormValid

        // When editing a new expense, each call makes a new UUID, so a failed save followed by a
        // retry builds the expense under a different id.
        val expenseId = this.expenseId ?: UUID.randomUUID().toString()
        val batchId = mBatchId
        val farmId = farmId
        val status = mExpense?.status ?: "normal"

        // Built even when validation fails; amount text that toFloatOrNull cannot parse, such as
        // an empty string, gives 0f.
        val note = Expense(expenseId, batchId, farmId, date, category,
            description, amount.toFloatOrNull() ?: 0f, 0, status, 0)

        this@ExpensesFormFragment.mExpense = note

        return result
    }

    private fun batchInput(): BatchEditText {
        return requireView().findViewById(R.id.expense_input_batch)
    }

    private fun saveExpense() {
        if (isFormValid()) {
            if (this.expenseId == null) {
                // new
                viewModel.createExpense(this.mExpense!!)
            } else {
                // update
                viewModel.updateExpense(this.mExpense!!)
            }
        }

    }

    private fun discardExpense() {
        // Only notifies the view model; the inputs are cleared only if isEditing then turns false.
        viewModel.stopEditing()
    }

    /**
     * Does not set expenseId; that arrives only through the view model's expenseId observer, which
     * decides create or update.
     */
    private fun setExpense(expense: Expense) {
        this.mExpense = expense
        requireView().findViewById<DatePickerEditText>(R.id.expense_input_date).setText(expense.date)
        requireView().findViewById<ExpenseCategoryEditText>(R.id.expense_input_category).setText(expense.category)
        requireView().findViewById<TextInputEditText>(R.id.expense_input_description).setText(expense.description)
        requireView().findViewById<CurrencyInput>(R.id.expense_input_amount)
            .setText(Currency.format(expense.amount))
        requireView().findViewById<BatchEditText>(R.id.expense_input_batch).setBatchId(expense.batchId)
    }

    /**
     * Public, so callers outside the isEditing observer can reset the form as well.
     */
    fun clearInputs() {
        requireView().findViewById<TextInputEditText>(R.id.expense_input_description).setText(null)
        requireView().findViewById<CurrencyInput>(R.id.expense_input_amount).setText(null)
        requireView().findViewById<DatePickerEditText>(R.id.expense_input_date).setText(null)
        requireView().findViewById<ExpenseCategoryEditText>(R.id.expense_input_category).setText(null)
        requireView().findViewById<TextInputLayout>(R.id.expense_label_date).error = null
        requireView().findViewById<TextInputLayout>(R.id.expense_label_category).error = null
        requireView().findViewById<TextInputLayout>(R.id.expense_label_description).error = null
        requireView().findViewById<TextInputLayout>(R.id.expense_label_amount).error = null
        requireView().findViewById<BatchEditText>(R.id.expense_input_batch).setText(null)
        requireView().findViewById<BatchEditText>(R.id.expense_input_batch).setBatchId(null)
        // The local expenseId is not reset here; it changes only when the observer delivers the
        // new value.
        viewModel.setExpenseId(null)
        // Dropping mExpense makes the next built expense fall back to the "normal" status.
        mExpense = null
    }
}
