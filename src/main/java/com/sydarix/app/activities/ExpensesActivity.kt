/*
 * Shows the expense list for one farm, with a running total and a filter dialog. It builds an
 * ExpensesViewModel, then reacts to its LiveData: loading state, full and filtered expense lists,
 * editing state, filter and display mode. The activity keeps local copies of mode, filter and
 * editing state so that menu, dialog and back-button handlers can read them without querying the
 * ViewModel. The add button and the editing state are linked: pressing the button sets editing to
 * true, the editing observer hides the button, and leaving editing shows it again unless the
 * licence has expired.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.ui.components.FilterDialog
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.licence.LicenseUtils
import com.sydarix.app.viewmodels.ExpensesViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class ExpensesActivity : BaseActivity() {
    /**
     * These keys must match the literal keys written by start(), or the extras read in onCreate
     * come back null.
     */
    private val BATCH_ID_EXTRA = "batch_id"
    private val BATCH_NAME_EXTRA = "batch_name"
    private lateinit var viewModel: ExpensesViewModel
    private var mBatchId: String? = null
    private var mBatchName: String? = null
    private var filter = Filter()
    private var isEditing: Boolean = false
    private var mode: String = "all"

    companion object {
        /**
         * The mode defaults to "all"; the observers also act on "filter".
         */
        fun start(
            context: Context,
            batchId: String,
            batchName: String,
            mode: String = "all"
        ) {
            val intent = Intent(context, ExpensesActivity::class.java)
            intent.putExtra("batch_id", batchId)
            intent.putExtra("batch_name", batchName)
            intent.putExtra("mode", mode)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expenses_list)

        //Initialize viewModel
        val repository = RepositoryUtils.getExpensesLiveRepo(this)
        val batchRepository = RepositoryUtils.getBatchRepo(this)
        val viewModelFactory = ViewModelFactory.ExpensesViewModelFactory(
            expensesLiveRepository = repository,
            batchRepository = batchRepository
        )
        viewModel = ViewModelProvider(this, viewModelFactory).get(ExpensesViewModel::class.java)
        viewModel.setFarmId(PreferenceUtils.getFarmId())

        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        // The mode is copied from the intent only on first creation; after a configuration change
        // the retained ViewModel already holds the mode, possibly changed since, and must not be
        // reset.
        if (savedInstanceState == null) intent.getStringExtra("mode")?.let { viewModel.mode.value = it }

        initToolBar()
        initViewModel()

        // The add button is hidden at startup when the licence has expired.
        if (LicenseUtils.isLicenceExpired()) findViewById<FloatingActionButton>(R.id.expenses_add_fab).visibility =
            View.GONE

        findViewById<FloatingActionButton>(R.id.expenses_add_fab).setOnClickListener {
            viewModel.isEditing.postValue(true)
        }
    }

    private fun initViewModel() {
        // Observe loading state
        viewModel.isLoading.observe(this) {
            showProgress(it)
        }
        // Observe and update expenses
        viewModel.filteredExpenses.observe(this) { expenses ->
            if (mode == "filter") {
                showEmpty(expenses == null || expenses.isEmpty())
            }
            // Update the view based on fetched data
            findViewById<TextView>(R.id.expense_textView_total).text =
                "${PreferenceUtils.getCurrency()} ${Currency.format(getTotalExpenses(expenses))}"
        }

        // In "all" mode the empty message follows the full list, and in "filter" mode it follows
        // the filtered list, so only one source drives it at a time.
        viewModel.expenses.observe(this) { expenses ->
            if (mode == "all") {
                showEmpty(expenses == null || expenses.isEmpty())
            }
        }

        // Observe editing state
        viewModel.isEditing.observe(this) {
            // The local copy lets onBackPressed decide without reading the LiveData.
            isEditing = it
            if (!it) onDoneEditing() else onStartEditing()
        }
        //Observe and update filter name
        viewModel.filter.observe(this) { filter ->
            this.filter = filter
            findViewById<TextView>(R.id.expense_filter_name).text = filter.name.toString()
        }
        //Observe and update mode
        viewModel.mode.observe(this) { mode ->
            this.mode = mode
            // INVISIBLE rather than GONE keeps the total's space in the layout, so switching modes
            // does not shift other views.
            findViewById<TextView>(R.id.expense_textView_total).visibility =
                if (mode == "filter") View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Initialise the AppBar with app's information
     */
    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.title_expenses)
        // The title is set before the toolbar is installed as the action bar.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        // While editing, back ends editing instead of leaving the screen.
        if (isEditing) {
            viewModel.isEditing.postValue(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            R.id.action_filter -> {
                showFilter()
                true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showFilter() {
        val title = getString(R.string.filter_expenses)
        // The dialog is given the current filter in its string form, so it opens with the filter
        // already applied.
        val filter = FilterDialog.newInstance(title, this.filter.toString())
        filter.setOnApply {
            viewModel.applyFilter(it)
        }
        filter.onClearFilter {
            // The farm id is set again after clearing, so the list is scoped to the farm stored in
            // preferences.
            viewModel.clearFilter()
            viewModel.setFarmId(PreferenceUtils.getFarmId())
        }
        filter.show(supportFragmentManager, "filter_expenses")
    }

    fun showEmpty(isVisible: Boolean) {
        if (isVisible) {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_title).text = getString(R.string.no_expenses_found)
            findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_expenses)
            findViewById<TextView>(R.id.message_description).text =
                getString(R.string.add_expenses_message)
        } else {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        }
    }

    fun showProgress(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.expenses_progress).visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    // Hide the add button from users who are neither admins nor workers
    fun applyPermissions(role: String) {
        // Visibility here depends only on the role string, matched exactly against "Admin" and
        // "Worker".
        findViewById<FloatingActionButton>(R.id.expenses_add_fab).visibility =
            if (role == "Admin" || role == "Worker") View.VISIBLE else View.GONE
    }

    fun onDoneEditing() {
        KeyBoard.hideSoftKeyboard(this)
        // The licence check keeps the add button hidden after editing if the licence has expired.
        if (!LicenseUtils.isLicenceExpired()) {
            findViewById<FloatingActionButton>(R.id.expenses_add_fab).show()
        }
    }

    fun onStartEditing() {
        findViewById<FloatingActionButton>(R.id.expenses_add_fab).hide()
    }

    /**
     * Sums the amounts as Float; an empty list gives 0.
     */
    private fun getTotalExpenses(expenses: List<Expense>): Float {
        var total = 0f
        for (expense in expenses) {
            total += expense.amount
        }
        return total
    }
}
