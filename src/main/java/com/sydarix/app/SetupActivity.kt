/*
 * Prepares a signed-in user's farm before the batch list appears. Users who are not logged in go
 * to login instead. Otherwise it looks up the user's farms in the cloud store. It takes the first
 * farm found, or else creates one named "My Farm" and runs a full sync. It then starts loads
 * across the repositories and opens the batch list. Each step's progress or error goes to a single
 * status text view.
 */
package com.sydarix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.activities.user.LoginActivity
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.firestore.FarmFireStore
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.sync.Sync
import com.sydarix.app.data.sync.SyncListener
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.services.Alarm

class SetupActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before findFarms runs; the !! calls below rely on that order.
     */
    private var farmFireStore: FarmFireStore? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // The early return skips store setup and the alarm when there is no login.
        if (PreferenceUtils.isNotLoggedIn()){
            LoginActivity.start(this)
            finish()
            return
        }

        farmFireStore = FarmFireStore()
        findFarms()

        // Runs right after the farm lookup starts, not after it finishes.
        Alarm.setAlarm(this)
    }

    private fun findFarms() {
        val message = getString(R.string.process_finding_farm)
        showMessage(message)

        val userId = PreferenceUtils.getUserId()
        // On failure the message is shown and nothing retries, so the user stays on this screen.
        farmFireStore!!.observeFarms(object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {
                if (farms.isNotEmpty()) {
                    // With several farms, only the first in the returned list is used; the other
                    // path stores just the id.
                    PreferenceUtils.setFarm(farms[0])
                    allGood()
                } else {
                    createFarm()
                }
            }

            override fun onFail(message: String) {
                showMessage(message)
            }
        }, userId)
    }

    /**
     * A new farm needs a full sync before moving on, unlike an existing one, which goes straight
     * to allGood.
     */
    private fun createFarm() {
        val message = getString(R.string.process_create_farm)
        showMessage(message)

        val userId = PreferenceUtils.getUserId()
        val farm = Farm(userId, "My Farm")
        farmFireStore!!.createFarm(farm, object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) {
                val message = getString(R.string.create_farm_complete)
                showMessage(message)

                // The id comes from the farm returned by the store, not the local object.
                PreferenceUtils.setFarmId(farm.id)
                synchronize()
            }

            override fun onFail(message: String) {
                showMessage(message)
            }
        })
    }

    private fun synchronize() {
        val message = getString(R.string.process_sync)
        showMessage(message)

        // Replaces any listener already on the shared Sync instance before syncAll starts.
        Sync.getInstance().setListener(object : SyncListener {
            override fun onSuccess() {
                val message = getString(R.string.sync_complete)
                showMessage(message)
                allGood()
            }

            override fun onFail() {
                showMessage("Synchronization Failed")
            }
        }).syncAll(this)
    }

    /**
     * Issues background loads from each repository, then leaves at once. Every callback here is
     * empty, so no result is read on this screen.
     */
    private fun allGood() {
        val farmRepo = RepositoryUtils.getFarmRepo(this)
        farmRepo.getFarms(PreferenceUtils.getUserId(), object : FarmDataSource.FarmListCallback {
            override fun onLoad(farms: List<Farm>) {

            }

            override fun onFail(message: String) {

            }
        })

        val batchRepo = RepositoryUtils.getBatchRepo(this)
        // Batches are loaded for the farm id held in preferences, set by either the lookup or the
        // create path.
        batchRepo.getAllBatches(PreferenceUtils.getFarmId(),
            object : BatchDataSource.LoadBatchesCallback {
                override fun onBatchesLoaded(batches: List<Batch>) {
                    for (batch in batches) {
                        // this@SetupActivity is needed because a plain this inside the callback
                        // object means the callback.
                        val eggsRepo = RepositoryUtils.getEggsRepo(this@SetupActivity)
                        eggsRepo.getAll(batch.id, object : BaseDataSource.DataLoadCallback<Eggs> {
                            override fun onDataLoaded(data: List<Eggs>) {

                            }

                            override fun onEmptyData() {}

                            override fun onError(message: String) {}
                        })

                        val deathRepo = RepositoryUtils.getDeathRepo(this@SetupActivity)
                        deathRepo.getAll(batch.id, object : BaseDataSource.DataLoadCallback<Death> {
                            override fun onDataLoaded(data: List<Death>) {

                            }

                            override fun onEmptyData() {}

                            override fun onError(message: String) {}
                        })

                        val expensesLiveRepo = RepositoryUtils.getExpensesLiveRepo(this@SetupActivity)
                        // Expenses and sales use the batch's farm id, so a farm with three batches
                        // has these calls made three times.
                        expensesLiveRepo.listFarmExpenses(batch.farmId)

                        val salesLiveRepo = RepositoryUtils.getSalesLiveRepo(this@SetupActivity)
                        salesLiveRepo.listFarmSales(batch.farmId)

                        val feedsRepo = RepositoryUtils.getFeedsRepo(this@SetupActivity)
                        feedsRepo.listFeeds(batch.id)

                        val weightRepository = RepositoryUtils.getWeightRepository(this@SetupActivity)
                        weightRepository.listWeights(batch.id)

                        val waterRepository = RepositoryUtils.getWaterRepository(this@SetupActivity)
                        waterRepository.listWaters(batch.id)
                    }
                }

                override fun onDataNotAvailable() {

                }
            })

        // Runs right after the calls are issued, not inside their callbacks, so this activity
        // finishes while loads may still be running.
        BatchListActivity.start(this)
        finish()
    }

    /**
     * Each call overwrites the one status view, so only the latest step or error shows.
     */
    private fun showMessage(message: String) {
        findViewById<TextView>(R.id.status_message).text = message
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SetupActivity::class.java)
            context.startActivity(intent)
        }
    }
}
