/*
 * Runs a batch export across two pages of a ViewPager2 whose swiping is turned off. The activity
 * builds the shared ExportViewModel with its factory before any page exists and gives it the batch
 * id from the intent. It then mirrors the model's exportRunning flag onto the progress bar and
 * export button. A tap on export passes the storage permission check, either at once or after the
 * permission dialog. It then hands a target file to the view model, whose callbacks either hide
 * the button and turn to page 1 or show the error.
 */
package com.sydarix.app.activities.farm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.ui.adapters.ExportViewPagerAdapter
import com.sydarix.app.viewmodels.ExportViewModel
import com.sydarix.app.viewmodels.ViewModelFactory
import java.io.File

/**
 * Exports a batch's records to an Excel file: page 0 picks the batch, page 1 opens or shares the
 * file once it is written.
 */
class ExportActivity : BaseActivity() {
    /**
     * Scoped to this activity and created in onCreate before setContentView, so the pages find it
     * already built.
     */
    private lateinit var viewModel: ExportViewModel
    private lateinit var viewPager: ViewPager2

    companion object {
        /**
         * Intent key for the batch id read in onCreate.
         */
        private const val ID_EXTRA = "id"
        /**
         * Request code that ties onRequestPermissionsResult back to the request made in
         * requestExport.
         */
        private const val STORAGE_REQUEST = 1

        /**
         * Opens the export of the batch with this id.
         */
        fun starts(context: Context, id: String) {
            val intent = Intent(context, ExportActivity::class.java)
            intent.putExtra(ID_EXTRA, id)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pages ask the activity for ExportViewModel without a factory, so it is made here
        // first, with its data source.
        val factory = ViewModelFactory.ExportViewModelFactory(RepositoryUtils.getStatisticsDataSource(this))
        viewModel = ViewModelProvider(this, factory)[ExportViewModel::class.java]
        // A missing extra falls back to the id "0" rather than failing here.
        viewModel.setBatchId(intent.getStringExtra(ID_EXTRA) ?: "0")
        setContentView(R.layout.activity_export)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        viewPager = findViewById(R.id.export_view_pager)
        viewPager.adapter = ExportViewPagerAdapter(this)
        // Only a finished export moves on to the next page.
        viewPager.isUserInputEnabled = false

        findViewById<Button>(R.id.export_button).setOnClickListener { requestExport() }
        // While the flag is true, the progress bar shows and the button is disabled, so a second
        // tap cannot start another export. Both revert when the flag turns false.
        viewModel.exportRunning.observe(this) { running ->
            findViewById<ProgressBar>(R.id.export_progress).visibility = if (running) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.export_button).isEnabled = !running
        }
    }

    /**
     * The file goes to shared storage, so the write permission is asked for first.
     */
    private fun requestExport() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // If the permission is already granted, export runs at once. Otherwise the answer comes
        // back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            export()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), STORAGE_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since just one permission is asked for. A denial or an
        // empty result from a cancelled request leaves the screen as it was, and the user can tap
        // again.
        if (requestCode == STORAGE_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            export()
        }
    }

    private fun export() {
        // Nothing happens until the view model holds an export config, since the file name comes
        // from it.
        val config = viewModel.exportConfig.value ?: return
        // The file name is the batch name plus .xls. For a batch named Layers A, the target is
        // Batch Manager/Layers A.xls under the external storage root.
        val file = File(Environment.getExternalStorageDirectory().path + "/Batch Manager", "${config.batchName}.xls")
        // onFinish hides the button so the same screen does not export again. It then turns to
        // page 1 in code, the only way there since swiping is off. onError leaves the page where
        // it is.
        viewModel.export(file, onFinish = {
            findViewById<Button>(R.id.export_button).visibility = View.GONE
            viewPager.currentItem = 1
        }, onError = { message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the screen and consumes the event instead of passing it to super.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
