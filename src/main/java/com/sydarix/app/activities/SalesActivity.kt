/*
 * Shows the sales screen for the farm id stored in preferences. onCreate builds a SalesViewModel
 * from the sales repository, sets the farm id and registers observers. Those observers copy the
 * view model's editing flag, mode and filter into local fields and drive the empty message,
 * running total, progress bar and add button. The add button and back press switch editing on and
 * off through the view model. The options menu opens a FilterDialog whose apply and clear actions
 * call back into the view model.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.sydarix.app.R
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.ui.components.FilterDialog
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.UserRoles
import com.sydarix.app.utils.licence.LicenseUtils
import com.sydarix.app.viewmodels.SalesViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

import kotlinx.android.synthetic.main.activity_sales_list.*

@Suppress("SetTextI18n")
class SalesActivity : BaseActivity() {

    companion object {
        private const val BATCH_ID_EXTRA = "batch_id"
        private const val BATCH_NAME_EXTRA = "batch_name"
        /**
         * Only the batch id and batch name are put into the intent.
         */
        fun start(context: Context, batchId: String, batchName: String, mode: String = "all") {
            val intent = Intent(context, SalesActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            context.startActivity(intent)
        }
    }

    private var mBatchId: String? = null
    private var mBatchName: String? = null
    // This mirrors viewModel.isEditing so that edit() and onBackPressed() can branch on it right
    // away. It changes only when the isEditing observer runs, not when postValue is called.
    private var isEditing: Boolean = false
    // "all" or "filter", as published by the view model
    private var mode = "all"
    private lateinit var viewModel: SalesViewModel
    // Holds the last filter published by the view model. Its toString() seeds the FilterDialog.
    private var filter: Filter = Filter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_list)
        val repo = RepositoryUtils.getSalesLiveRepo(this)
        val factory: ViewModelProvider.Factory = ViewModelFactory.SalesViewModelFactory(repo)
        // The activity-scoped provider returns the same SalesViewModel after a configuration
        // change, so the factory is used only when no instance exists yet.
        viewModel = ViewModelProvider(this, factory).get(SalesViewModel::class.java)
        viewModel.setFarmId(PreferenceUtils.farmId)
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        initToolBar()
        
        // With an expired licence the add button stays hidden, and onDoneEditing repeats this
        // check so leaving edit mode does not bring it back.
        if (LicenseUtils.isLicenceExpired()) {
            sales_add_fab.visibility = View.GONE
        }
        
        sales_add_fab.setOnClickListener { edit() }
        viewModel.isEditing.observe(this, {
            isEditing = it
            if (!it) {
                onDoneEditing()
            } else {
                onStartEditing()
            }
        })
        // The total is recalculated on every non-null list in either mode, but this list controls
        // the empty message only in "filter" mode. For example, amounts 10.5 and 4.5 give 15.0
        // before Currency.format.
        viewModel.filteredSales.observe(this, {
            if (mode == "filter") {
                showEmpty(null == it || it.isEmpty())
            }
            if (it != null) {
                showTotal(Currency.format(getSalesTotal(it)))
            }
        })
        viewModel.isLoading.observe(this, {
            showProgress(it)
        })
        viewModel.filter.observe(this, {
            filter = it
            sales_filter_name.text = it.name.toString()
        })
        // In "all" mode the total is made INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        viewModel.mode.observe(this, { mMode ->
            mode = mMode
            if (mode == "filter") {
                sales_textView_total.visibility = View.VISIBLE
            } else {
                sales_textView_total.visibility = View.INVISIBLE
            }
        })
        // The unfiltered list controls the empty message only in "all" mode, so sales and
        // filteredSales never both set it for the same mode.
        viewModel.sales.observe(this, {
            if (mode == "all") {
                showEmpty(null == it || it.isEmpty())
            }
        })
    }

    private fun initToolBar() {
        toolbar.title = "Sales"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    // While editing, the first back press only ends editing and a second one leaves the screen.
    override fun onBackPressed() {
        if (isEditing) {
            viewModel.isEditing.postValue(false)
        } else {
            super.onBackPressed()
        }
    }

    // The guard keeps repeated taps from posting true again while editing is already on.
    internal fun edit() {
        if (!isEditing)
            viewModel.isEditing.postValue(true)
    }

    fun showTotal(total: String) {
        // Produces the preference currency, a space, and then the formatted total.
        sales_textView_total.text = "${PreferenceUtils.currency} $total"
    }

    fun showEmpty(isVisible: Boolean) {
        if (isVisible) {
            message_view.visibility = View.VISIBLE
            message_title.text = getString(R.string.no_sales_fount)
            message_image.setImageResource(R.drawable.no_sales)
            message_description.text = getString(R.string.add_sales_message)
        } else {
            message_view.visibility = View.GONE
        }
    }
    
    fun showProgress(isLoading: Boolean) {
        sales_progress.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    // The add button is shown only when UserRoles.canCreate accepts the role.
    fun applyPermissions(role: String) {
        sales_add_fab.visibility = if (UserRoles.canCreate(role)) View.VISIBLE else View.GONE
    }

    fun onDoneEditing() {
        KeyBoard.hideSoftKeyboard(this)
        if (!LicenseUtils.isLicenceExpired()) {
            sales_add_fab.show()
        }
    }

    fun onStartEditing() {
        sales_add_fab.hide()
    }

    // Apply passes the dialog's result to the view model. Clear resets the filter and then sets
    // the farm id from preferences again.
    private fun showFilter() {
        val title = getString(R.string.filter_sales)
        val dialog = FilterDialog.newInstance(title, filter.toString())
        dialog.setOnApply {
            viewModel.applyFilter(it)
        }

        dialog.onClearFilter {
            viewModel.clearFilter()
            viewModel.setFarmId(PreferenceUtils.farmId)
        }
        dialog.show(supportFragmentManager, "filter_sales")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // After handling home or filter, the call still falls through to super, and super's result is
    // returned.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        else if (item.itemId == R.id.action_filter) showFilter()
        return super.onOptionsItemSelected(item)
    }

    // Sums totalAmount as a Float. An empty list gives 0f.
    private fun getSalesTotal(sales: List<Sale>): Float {
        var total = 0f
        sales.forEach {
            total += it.totalAmount
        }
        return total
    }
}
