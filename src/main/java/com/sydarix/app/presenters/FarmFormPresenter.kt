/*
 * Runs a farm form whose mode is fixed by farmId: null means create, and non-null means edit. In
 * edit mode, start loads the farm with this presenter as the callback, and onLoad caches it in
 * mFarm and fills the inputs. saveFarm uses the same test to choose updateFarm or createFarm. The
 * update rebuilds the Farm from farmId and the cached userId, so it needs a load to have finished
 * first. A create ends by opening the new farm's details, while an update or delete ends by
 * exiting the form, and each view call is guarded by isActive.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.FarmRepository
import com.sydarix.app.ui.FarmFormContract

class FarmFormPresenter(private val farmId: String?,
                        private val farmRepo: FarmRepository,
                        private val mView: FarmFormContract.View) : FarmFormContract.Presenter, FarmDataSource.FarmCallback {

    /**
     * Filled by onLoad; updateFarm and deleteFarm dereference it with !!, so both throw if they
     * run before the edit-mode load completes.
     */
    private var mFarm: Farm? = null

    init {
        mView.setPresenter(this)
    }

    override fun start() {
        // In create mode the form starts empty, so there is nothing to fetch.
        if (isEdit()) loadData(true)
    }

    override fun isEdit(): Boolean {

        return farmId != null
    }

    override fun loadData(showProgress: Boolean) {

        if (showProgress && mView.isActive) {
            mView.showProgress(showProgress)
        }

        // Valid only in edit mode; start guards this, but a direct call with a null farmId throws.
        farmRepo.getFarm(farmId!!, this)

    }

    override fun refresh() {

        // Only delegates to the repository; no reload or view update follows here.
        farmRepo.refresh()
    }

    override fun saveFarm(name: String, location: String, contact: String, units: String, currency: String) {

        // With farmId "f1" the edit path keeps that id and the loaded owner; with a null farmId a
        // new farm is created.
        if(isEdit()) updateFarm(name, location, contact, units, currency) else createFarm(name, location, contact, units, currency)
    }

    override fun deleteFarm() {
        if (mView.isActive) {
            mView.showProgress(true)
        }
        farmRepo.deleteFarm(mFarm!!, object : FarmDataSource.FarmCallback {

            override fun onLoad(farm: Farm) {

                if (mView.isActive) {

                    mView.showProgress(false)
                    mView.exit()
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

    /**
     * Result of getFarm from loadData.
     */
    override fun onLoad(farm: Farm) {

        mFarm = farm

        if (mView.isActive) {

            mView.showProgress(false)
            mView.showName(farm.name)
            mView.showCurrency(farm.currency)
            mView.showContacts(farm.contact)
            mView.showUnits(farm.units)
            mView.showLocation(farm.location)
        }
    }

    override fun onFail(message: String) {

        if (mView.isActive) {
            mView.showProgress(false)
            mView.showError(message)
        }
    }

    //*************************************************** PRIVATE AREA ******************************

    private fun updateFarm(name: String, location: String, contact: String, units: String, currency: String) {

        if (mView.isActive) {
            mView.showProgress(true)
        }

        // The owner comes from the loaded farm, not from the current preferences, so editing keeps
        // the original userId.
        val farm = Farm(farmId!!, mFarm!!.userId, name, location, contact, units, currency)

        farmRepo.updateFarm(farm, object : FarmDataSource.FarmCallback {

            override fun onLoad(farm: Farm) {

                if (mView.isActive) {

                    mView.showProgress(false)
                    mView.exit()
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

    private fun createFarm(name: String, location: String, contact: String, units: String, currency: String) {

        // No id is passed; the owner is the user id stored in PreferenceUtils, and the id comes
        // from the farm the repository returns.
        val farm = Farm(PreferenceUtils.getUserId(), name, location, contact, units, currency)

        farmRepo.createFarm(farm, object : FarmDataSource.FarmCallback {

            override fun onLoad(farm: Farm) {

                if (mView.isActive) {

                    mView.showProgress(false)
                    // Opens the details of the created farm, using the id from the returned farm.
                    mView.showDetails(farm.id)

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
}
