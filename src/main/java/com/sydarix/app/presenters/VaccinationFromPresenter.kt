/*
 * Presenter behind the vaccination form. For an existing record, start() asks the repository for
 * the vaccination. The answer comes back through the DataItemCallback methods, which fill the
 * view's fields while the view is active. Saving goes to create or update based on
 * isNewVaccination, which is fixed when the presenter is built. Both paths parse the age as an
 * Int, build a Vaccination, hand it to the repository and return the view to the list. Run start()
 * before an edit is saved, so that mServerId holds the loaded server id; until the load callback
 * arrives it stays 0.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.repository.VaccinationRepository
import com.sydarix.app.ui.VaccinationFromContract
import java.util.UUID

/**
 * Form presenter for one vaccination in schedule mScheduleId. A null or empty mVaccinationId means
 * the form creates a new vaccination; otherwise it edits the vaccination with that id.
 */
class VaccinationFromPresenter(private val mScheduleId: String,
                               private val mVaccinationId: String?,
                               private val mVaccinationRepository: VaccinationRepository,
                               private val mVaccinationFormView: VaccinationFromContract.View) : VaccinationFromContract.Presenter , BaseDataSource.DataItemCallback<Vaccination> {

    /**
     * Set only in onDataItemLoaded; updateVaccination passes it on so an edited record keeps the
     * server id it was loaded with.
     */
    private var mServerId: Long = 0
    /**
     * Both null and "" count as new, and the value never changes, so populateVaccination and
     * updateVaccination throw for a presenter built without an id.
     */
    private val isNewVaccination: Boolean = mVaccinationId.isNullOrEmpty()

    init {
        // Registers with the view during construction, so the view has its presenter before
        // start() runs.
        mVaccinationFormView.setPresenter(this)
    }

    override fun start() {
        if (!isNewVaccination) {
            // A new form has nothing to load, so its fields keep whatever the view starts with.
            populateVaccination()
        }
    }

    override fun saveVaccination(age: String, thenEvery: String, infection: String, vaccine: String, method: String, recurrent: Boolean) {
        if (isNewVaccination) {
            createVaccination(mScheduleId, age, thenEvery, infection, vaccine, method, recurrent)
        } else {
            updateVaccination(mScheduleId, age, thenEvery, infection, vaccine, method, recurrent)
        }
    }

    override fun deleteVaccination(vaccinationId: String) {
        // Deletes at once using this presenter's schedule id; unlike the list presenter there is
        // no undo delay.
        mVaccinationRepository.deleteVaccinations(mScheduleId, vaccinationId)
    }

    override fun populateVaccination() {
        if (isNewVaccination) {
            throw RuntimeException("populateVaccination() was called but vaccination is new.")
        }
        // The !! holds because the check above rules out null. The repository replies through
        // onDataItemLoaded, onDataItemNotAvailable or onError on this presenter.
        mVaccinationRepository.getVaccination(mScheduleId, mVaccinationId!!,  this)
    }

    private fun createVaccination(scheduleId: String, age: String, thenEvery: String, infection: String, vaccine: String, method: String, recurrent: Boolean) {
        // Empty or non-numeric age text such as "" or "3d" is not saved. In that case nothing
        // reaches the repository and the list is not shown. A new vaccination gets a random
        // UUID and server id 0L.
        val ageValue = age.toIntOrNull() ?: return
        val newVaccination = Vaccination(UUID.randomUUID().toString(), scheduleId, ageValue,
                thenEvery, infection, vaccine, method, recurrent, 0L, "normal", 0L)
        mVaccinationRepository.createVaccination(newVaccination)
        mVaccinationFormView.showVaccinationList()
    }

    private fun updateVaccination(scheduleId: String, age: String, thenEvery: String, infection: String, vaccine: String, method: String, recurrent: Boolean) {
        if (isNewVaccination) {
            throw RuntimeException("updateVaccination() was called but task is new.")
        }
        // Same age rule as createVaccination: "12" is saved as 12, while "twelve" returns without
        // saving and without leaving the form.
        val ageValue = age.toIntOrNull() ?: return
        // Reusing mVaccinationId makes the repository update the existing record instead of adding
        // one.
        val vaccination = Vaccination( mVaccinationId!!, scheduleId, ageValue,
                thenEvery, infection, vaccine, method, recurrent, mServerId, "normal", 0L)
        mVaccinationRepository.updateVaccination(vaccination)
        mVaccinationFormView.showVaccinationList()
    }

    override fun onError(message: String) {

    }

    override fun onDataItemLoaded(vaccination: Vaccination) {
        // Stored even when the view is inactive, so a later save still carries the right server
        // id.
        mServerId = vaccination.serverId
        // Fields are filled only while the view is active, each as text; for example, age 6
        // appears as "6".
        if (mVaccinationFormView.isActive()) {
            mVaccinationFormView.setVaccine(vaccination.vaccine)
            mVaccinationFormView.setAge(vaccination.age.toString())
            mVaccinationFormView.setDisease(vaccination.infection.toString())
            mVaccinationFormView.setMethod(vaccination.method.toString())
            mVaccinationFormView.setThenEvery(vaccination.thenEvery.toString())
        }
    }

    override fun onDataItemNotAvailable() {
        if (mVaccinationFormView.isActive()) {
            mVaccinationFormView.showEmptyVaccinationError();
        }
    }

}
