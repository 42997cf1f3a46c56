package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.EggsRepository
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.eggs.EggsFormFragment
import com.sydarix.app.fragments.eggs.EggsListFragment
import com.sydarix.app.presenters.EggsFormPresenter
import com.sydarix.app.presenters.EggsListPresenter
import com.sydarix.app.ui.EggsFormContract
import com.sydarix.app.ui.EggsListContract
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.licence.LicenseUtils

class EggsActivity : BaseActivity(), EggsFormContract.View.FormInteractionListener, EggsListContract.View.ListInteractionListener {
    private var mBatchId: String? = null
    private var mBatchName: String? = null
    private var mCount = 0
    private var mRepo: EggsRepository? = null
    private var mFormPresenter: EggsFormPresenter? = null
    private var isEditing = false

    /**
     * This function is called when the activity is first created.
     * It sets the content view for the activity.
     * It also sets up the toolbar for the activity.
     *
     * @param savedInstanceState The saved instance state of the activity.
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eggs)
        // The batch id extra must be present. Both init functions dereference it with !!, so
        // starting without it throws during onCreate.
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        // Falls back to 0 when the intent carries no count. The value is passed unchanged to the
        // form presenter.
        mCount = intent.getIntExtra(BATCH_COUNT_EXTRA, 0)
        mRepo = RepositoryUtils.getEggsRepo(this)
        // The list presenter is built before the form presenter. Both return early, leaving
        // nothing built, if the repository obtained just above is null.
        initEggsListFragment()
        initEggsForm(null)
        initToolBar()
        // An expired licence hides the fab from the start. onDoneEditing applies the same check,
        // so the fab does not come back after an edit.
        if (LicenseUtils.isLicenceExpired()) {
            val fab = findViewById<FloatingActionButton>(R.id.fab)
            fab.visibility = View.GONE
        }

        // On fab click toggle the editing form
        findViewById<View>(R.id.fab).setOnClickListener { edit() }
        // Without a batch id, the stats screen is opened with "0" instead.
        findViewById<ImageButton>(R.id.button_chart_details).setOnClickListener { StatsDetailsActivity.start(this, mBatchId ?: "0", "eggs") }
    }

    /**
     * This function initializes the toolbar for the egg activity.
     * It also sets a back arrow as up button.
     * */
    private fun initToolBar() {
        findViewById<TextView>(R.id.recordType).text = getString(R.string.egg_production)
        findViewById<Toolbar>(R.id.toolbar)!!.title = this.mBatchName
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * This function is used to start-stop editing. If editing is started it stops it and vice-versa.
     * */
    internal fun edit() {
        // isEditing is changed only in onStartEditing and onDoneEditing, never here. The fab
        // therefore toggles on the state those callbacks last reported.
        if (!isEditing) {
            // Opens the form with no record id, unlike showForm, which passes the id of an
            // existing record.
            mFormPresenter!!.startEditing(null)
        } else {
            mFormPresenter!!.stopEditing()
        }
    }

    /**
     * This function is called when the fragment is done editing.
     * It sets the isEditing variable to false and hides the keyboard.
     * This function will also show the fab button if the there is a valid licence else it will be hidden.
     * */
    override fun onDoneEditing() {
        isEditing = false
        KeyBoard.hideSoftKeyboard(this)
        if (!LicenseUtils.isLicenceExpired()) {
            findViewById<FloatingActionButton>(R.id.fab)!!.show()
        }
    }

    /**
     * This function is called when the fragment starts editing.
     * It sets the isEditing variable to true and hides the fab button.
     * */
    override fun onStartEditing() {
        isEditing = true
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.hide()
    }

    /**
     * This function will show the eggs form fragment.
     *
     * @param id The id of the egg record.
     * */
    override fun showForm(id: String) {
        // Reuses the form presenter from onCreate, which was constructed with a null record id.
        // The record is chosen per call.
        mFormPresenter!!.startEditing(id)
    }

    /**
     * This function is to used to show total number of eggs collected by a given poultry batch.
     *
     * @param total The total number of eggs.
     * */
    override fun showTotal(total: String) {
        findViewById<TextView>(R.id.record_summary).text = "Total: $total Eggs"
    }

    /**
     * This function will show message_view when there is no egg record.
     *
     * @param visible Is a boolean that indicates whether to show the message_view or not.
     * */
    override fun showEmpty(visible: Boolean) {
        if (visible) {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_title).text = getText(R.string.no_eggs_text)
            findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_egg)
            findViewById<TextView>(R.id.message_description).setText(R.string.create_eggs)
        } else {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        }
    }

    /**
     * This function will show or hide the progress bar depending on the isLoading boolean.
     *
     * @param isLoading Is a boolean that indicates whether to show the progress bar or not.
     * */
    override fun showProgress(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.eggs_progress).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * This function will apply permissions to the Eggs activity.
     * If the user has the required permissions the fab button will be shown else it will be hidden.
     * */
    override fun applyPermissions(role: String) {
        // The role match is exact and case-sensitive. Any role other than these two hides the fab.
        findViewById<FloatingActionButton>(R.id.fab).visibility = if ("Admin" == role || "Worker" == role) View.VISIBLE else View.GONE
    }

    /**
     * This function is called when the user presses the back button.
     * Back button will either stop editing or go back to the previous activity depending isEditing variable.
     * */
    override fun onBackPressed() {
        //prioritize editing, than exit
        if (isEditing) {
            // While editing, back only closes the form and the activity stays open. A second press
            // exits.
            mFormPresenter!!.stopEditing()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * This function is called when the user selects an item from the toolbar.
     * Here we handle the back arrow button press, which closes the activity.
     * */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow finishes the activity even while the form is open. It does
                // not go through stopEditing as back does.
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This function will initiate an EggsFormFragment and presenter.
     *
     * @param recordId The id of the egg record.
     * */
    private fun initEggsForm(recordId: String?) {
        // mFormPresenter stays null on this path. edit, showForm and onBackPressed all dereference
        // it with !!.
        if (mRepo == null) return
        // The form fragment may be missing from the layout. The presenter receives it as nullable,
        // unlike the list fragment below.
        val eggsFormFragment = supportFragmentManager.findFragmentById(R.id.eggs_form_fragment) as EggsFormFragment?
        mFormPresenter = EggsFormPresenter(recordId, mBatchId!!, mCount, mRepo!!, eggsFormFragment)
    }

    /**
     * This function will initiate an EggsListFragment and presenter.
     * */
    private fun initEggsListFragment() {
        if (mRepo == null) return
        val eggsListFragment = supportFragmentManager.findFragmentById(R.id.eggs_list_fragment) as EggsListFragment?
        val batchRepo: BatchRepository = RepositoryUtils.getBatchRepo(this)
        // Create the presenter
        EggsListPresenter(mBatchId!!, mRepo!!, batchRepo, eggsListFragment!!)
    }

    companion object {
        /**
         * These keys are the contract between start and onCreate. Renaming one on a single side
         * makes onCreate read null or 0.
         */
        private const val BATCH_ID_EXTRA = "batch_id"
        private const val BATCH_NAME_EXTRA = "batch_name"
        private const val BATCH_COUNT_EXTRA = "batch_count"

        /**
         * This function is used to start the EggsActivity.
         * It is used to pass the batch id, batch name and batch count to the EggsActivity.
         *
         * @param context The context of the activity.
         * @param batchId The id of the batch.
         * @param batchName The name of the batch.
         * @param count The batch count.
         * */
        fun start(context: Context, batchId: String, batchName: String, count: Int) {
            val intent = Intent(context, EggsActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            intent.putExtra(BATCH_COUNT_EXTRA, count)
            context.startActivity(intent)
        }
    }
}
