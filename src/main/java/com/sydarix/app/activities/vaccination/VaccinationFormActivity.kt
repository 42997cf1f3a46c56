/*
 * Hosts the form for creating or editing one vaccination within a schedule. onCreate reads the
 * schedule and vaccination ids from the launching intent, titles the toolbar, adds a
 * VaccinationFormFragment to the frame and hands that fragment, the ids and the vaccination
 * repository to a VaccinationFromPresenter. The delete menu item goes through that presenter, so
 * the presenter must exist before the menu is used. Launch through start so that both extras are
 * present, because onCreate requires both.
 */
package com.sydarix.app.activities.vaccination

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.vaccination.VaccinationFormFragment
import com.sydarix.app.presenters.VaccinationFromPresenter

class VaccinationFormActivity : BaseActivity() {

    private var vaccinationId: String? = null
    private var mPresenter: VaccinationFromPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination_form)

        val fragment = VaccinationFormFragment.newInstance()
        // `!!` throws if the extra is absent; start always puts it.
        val scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)!!
        // An empty string passes this check, which is how start callers ask for a new vaccination.
        vaccinationId = intent.getStringExtra(EXTRA_VACCINATION_ID)!!

        // New vaccinations are started with an empty id
        findViewById<Toolbar>(R.id.toolbar).title = if (vaccinationId.isNullOrEmpty()) "New Vaccination" else "Edit vaccination"
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The fragment is added before the presenter is built, and the presenter receives it as
        // its view.
        addFragment(fragment, R.id.vaccination_form_frame)

        mPresenter = VaccinationFromPresenter(
                scheduleId, vaccinationId,
                RepositoryUtils.getVaccinationRepo(this),
                fragment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_vaccination_form, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_delete_batch -> {
                // The delete uses the id captured in onCreate and the activity closes right after,
                // with no confirmation step here.
                mPresenter!!.deleteVaccination(vaccinationId!!)
                finish()
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val EXTRA_SCHEDULE_ID = "schedule_id"
        private const val EXTRA_VACCINATION_ID = "vaccination_id"

        /**
         * Pass "" as vaccinationId to open the form titled "New Vaccination"; any other value
         * gives "Edit vaccination".
         */
        fun start(context: Context, scheduleId: String, vaccinationId: String) {
            val intent = Intent(context, VaccinationFormActivity::class.java)
            intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            intent.putExtra(EXTRA_VACCINATION_ID, vaccinationId)
            context.startActivity(intent)
        }
    }


}
