/*
 * Shows one farm's details. start asks the repository for the farm by id, with this presenter as
 * the callback, and onLoad passes the result to showFarm, which caches it in mFarm and pushes each
 * field to the view. Every view call is guarded by isActive, so callbacks that arrive after the
 * view is gone change nothing on screen. Update and delete use their own anonymous callbacks, so
 * their results bypass this class's onLoad and onFail. deleteFarm relies on the cached farm, so it
 * needs a load to have succeeded first.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.repository.FarmRepository
import com.sydarix.app.ui.FarmDetailsContract

class FarmDetailsPresenter(private val mFarmId: String,
                           private val farmRepo: FarmRepository,
                           private val mView: FarmDetailsContract.View) : FarmDetailsContract.Presenter, FarmDataSource.FarmCallback {

    /**
     * Set only by showFarm, after a successful load or update; it stays null until then, so
     * deleteFarm's !! throws if called earlier.
     */
    private var mFarm: Farm? = null

    init {
        // Hands this presenter to the view at construction, so the view can call start and the
        // actions.
        mView.setPresenter(this)
    }

    override fun start() {
        loadFarmData(true)
    }

    override fun refresh() {
    }

    override fun loadFarmData(showLoading: Boolean) {

        // Progress appears only when asked for and the view is active; showFarm or onFail hides it
        // again.
        if(showLoading && mView.isActive) mView.showProgress(true)

        farmRepo.getFarm(mFarmId, this)
    }

    override fun updateFarm(farm: Farm) {

        // The farm the repository returns goes back through showFarm, so the cache and the screen
        // show the saved values before the "Saved" message.
        farmRepo.updateFarm(farm, object: FarmDataSource.FarmCallback{

            override fun onLoad(farm: Farm) {

                if(mView.isActive){

                    showFarm(farm)
                    mView.showSuccessMessage("Saved")

                }
            }

            override fun onFail(message: String) {

                if (mView.isActive) {
                    mView.showError(message)
                }
            }
        })
    }

    override fun deleteFarm() {

        if (mView.isActive) {
            mView.showProgress(true)
        }
        // Needs mFarm from an earlier load or update; a null cache throws here before any
        // repository call.
        farmRepo.deleteFarm(mFarm!!, object : FarmDataSource.FarmCallback {

            override fun onLoad(farm: Farm) {

                if (mView.isActive) {

                    mView.showProgress(false)
                    // After a successful delete the view is closed rather than refreshed, since
                    // there is no farm left to show.
                    mView.exits()
                }
            }

            override fun onFail(message: String) {

                if (mView.isActive) {

                    mView.showProgress(false)
                    mView.showError(message)

                }
            }
        })
    }

    override fun editFarm() {

        if (mView.isActive) {
            mView.showForm(mFarmId)
        }
    }

    /**
     * Result of getFarm from loadFarmData.
     */
    override fun onLoad(farm: Farm) {

        showFarm(farm)
    }

    override fun onFail(message: String) {

        if(mView.isActive) {
            mView.showProgress(false)
            mView.showError(message)
        }
    }

    //********************************************* PRIVATE AREA *************************************

    /**
     * This method is responsible for displaying farm details into the view
     *
     * @param farm Farm item to be displayed
     */
    private fun showFarm(farm: Farm) {

        // Cached before the isActive check, so a later delete still has the farm even if the view
        // was inactive when it loaded.
        mFarm = farm

        if (mView.isActive) {

            mView.showFarm(farm)
            mView.showProgress(false)
            mView.showName(farm.name)
            mView.showLocation(farm.location)
            mView.showContacts(farm.contact)
            mView.showUnits(farm.units)
            mView.showCurrency(farm.currency)
        }
    }
}
