/*
 * Shows and edits one farm through a FarmDetailsContract presenter. onCreate binds the form fields
 * and wires Save and a confirmed Delete. It then builds FarmDetailsPresenter with the farm id from
 * the intent and calls start. The presenter talks back through the View methods, filling the form
 * field by field and handing over the Farm object in showFarm. Save writes the trimmed form values
 * into that same Farm object and passes it to updateFarm, so nothing can be saved before showFarm
 * has run. The worker and form View methods do nothing on this screen.
 */
package com.sydarix.app.activities.farm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.models.Employee
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.presenters.FarmDetailsPresenter
import com.sydarix.app.ui.FarmDetailsContract
import com.sydarix.app.ui.components.CurrencySymbolInput

/**
 * A farm's details through FarmDetailsPresenter: shown, edited and saved, or the farm deleted.
 */
class FarmDetailsActivity : AppCompatActivity(), FarmDetailsContract.View {

    /**
     * Lateinit and assigned only in setPresenter, so that call has to happen before
     * presenter.start in onCreate reads it.
     */
    private lateinit var presenter: FarmDetailsContract.Presenter
    /**
     * Null until showFarm runs, and save is ignored while it is null.
     */
    private var farm: Farm? = null

    private lateinit var name: EditText
    private lateinit var location: EditText
    private lateinit var contact: EditText
    private lateinit var units: EditText
    private lateinit var currency: CurrencySymbolInput
    private lateinit var eggsInTray: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farm_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        name = findViewById(R.id.farm_name)
        location = findViewById(R.id.farm_location)
        contact = findViewById(R.id.farm_contact)
        units = findViewById(R.id.farm_units)
        currency = findViewById(R.id.farm_currency)
        eggsInTray = findViewById(R.id.farm_eggs_in_tray)
        currency.setFragmentManager(supportFragmentManager)

        findViewById<Button>(R.id.farm_save).setOnClickListener { save() }
        // Delete goes through a confirmation dialog. Only the positive button calls
        // presenter.deleteFarm; the negative button just closes the dialog.
        findViewById<Button>(R.id.farm_delete).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_farm)
                .setPositiveButton(R.string.delete) { _, _ -> presenter.deleteFarm() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        // The constructed presenter is not kept in a local variable. presenter.start on the next
        // line reads the lateinit field instead, which setPresenter must have filled by then. The
        // !! throws if the activity is opened without a farm id; start always puts one in.
        FarmDetailsPresenter(intent.getStringExtra(FARM_ID)!!, RepositoryUtils.getFarmRepo(this), this)
        presenter.start()
    }

    private fun save() {
        // Shadows the field, so the checks and edits below work on a non-null farm.
        val farm = farm ?: return
        val nameLabel = findViewById<TextInputLayout>(R.id.farm_name_label)
        val newName = name.text.toString().trim()
        // A name of only spaces is empty after trim and stops the save with an error on the name
        // field. A later valid save clears that error.
        if (newName.isEmpty()) {
            nameLabel.error = getString(R.string.error_empty_name)
            return
        }
        nameLabel.error = null
        // The fields are changed on the Farm object itself, the one received in showFarm, before
        // updateFarm is called.
        farm.name = newName
        farm.location = location.text.toString().trim()
        farm.contact = contact.text.toString().trim()
        farm.units = units.text.toString().trim()
        farm.currency = currency.text.toString().trim()
        // A non-numeric or empty entry keeps the current count. With 30 stored, "abc" leaves 30
        // while "24" stores 24.
        farm.eggsInTray = eggsInTray.text.toString().toIntOrNull() ?: farm.eggsInTray
        presenter.updateFarm(farm)
    }

    override fun setPresenter(presenter: FarmDetailsContract.Presenter) {
        this.presenter = presenter
    }

    override fun showProgress(active: Boolean) {
        findViewById<View>(R.id.farm_progress).visibility = if (active) View.VISIBLE else View.GONE
    }

    override fun showError(message: String) {
        // Anchored to the name field, from which the Snackbar finds a parent layout to show in.
        Snackbar.make(name, message, Snackbar.LENGTH_LONG).show()
    }

    override fun showNoData() {}

    /**
     * Keeps the farm for save and puts its name in the toolbar. Only the egg count is filled here;
     * the other fields are set by showName, showLocation and the rest.
     */
    override fun showFarm(farm: Farm) {
        this.farm = farm
        supportActionBar?.title = farm.name
        eggsInTray.setText(farm.eggsInTray.toString())
    }

    override fun showName(name: String) = this.name.setText(name)

    override fun showLocation(location: String) = this.location.setText(location)

    override fun showContacts(contacts: String) = contact.setText(contacts)

    override fun showUnits(units: String) = this.units.setText(units)

    override fun showCurrency(currency: String) = this.currency.setText(currency)

    override fun showForm(farmId: String) {}

    override fun showSuccessMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun exits() = finish()

    /**
     * False once the activity is finishing.
     */
    override fun isActive(): Boolean = !isFinishing

    override fun shoWorkers(employees: List<Employee>) {}

    override fun sowAddWorker() {}

    override fun showNoWorkers() {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val FARM_ID = "farm_id"

        fun start(context: Context, farmId: String) {
            val intent = Intent(context, FarmDetailsActivity::class.java)
            intent.putExtra(FARM_ID, farmId)
            context.startActivity(intent)
        }
    }
}
