/*
 * Shows vaccination reminders when the user unlocks the device, at most once per day. onReceive
 * checks a date lock in Prefs, stores the context and vaccination repository in fields, and asks
 * the batch repository for the farm's batches with itself as the callback. The lock is saved
 * straight after that request, whether or not any batch loads. Each batch with a schedule has its
 * vaccinations listed; for those due within the window, the batch's check list is fetched, and a
 * notification appears only when no check names that vaccination.
 */
package com.sydarix.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.activities.vaccination.VaccinationActivity
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.VaccinationRepository
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.ui.notification.NotificationUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReminderBroadcastReceiver : BroadcastReceiver(), BatchDataSource.LoadBatchesCallback {
    private var vaccinationRepo: VaccinationRepository? = null
    private var mContext: Context? = null

    override fun onReceive(context: Context, intent: Intent) {
        // The lock holds today's date as a number (yyyyMMdd), so reminders run once a day.
        val today = DateUtils.today().replace("-", "").toLong()
        // The default 0 never equals a date number, so the first unlock ever goes ahead.
        val notificationLock = Prefs.getLong("notification_lock", 0L)

        // The lock is tested before the action, so other broadcasts neither run the check nor set
        // the lock.
        if (notificationLock != today) {
            if (intent.action != null) {
                if (intent.action == Intent.ACTION_USER_PRESENT) {
                    // With no farm id, nothing loads and the lock stays unset, so a later unlock
                    // on the same day tries again.
                    if (PreferenceUtils.farmId.isNotEmpty()) {
                        val batchRepo = RepositoryUtils.getBatchRepo(context)
                        vaccinationRepo = RepositoryUtils.getVaccinationRepo(context)
                        // Kept in fields because the callbacks below read these rather than
                        // onReceive's locals.
                        mContext = context

                        batchRepo.getAllBatches(PreferenceUtils.farmId,  this)

                        // Saved as soon as loading is requested, so a failed or empty load still
                        // uses up the day.
                        Prefs.edit()
                            .putLong("notification_lock", today)
                            .apply()
                    }
                }
            }
        }
    }

    override fun onBatchesLoaded(batches: List<Batch>) {
        walkThrough(batches)
    }

    private fun walkThrough(batches: List<Batch>?) {
        if (batches == null) {
            return
        }

        for (batch in batches) {
            val scheduleId = batch.vaccinationSchedule
            // Batches without a schedule id produce no reminders.
            if (scheduleId != null) {
                vaccinationRepo!!.listVaccinations(
                    scheduleId,
                    object :
                        BaseDataSource.DataLoadCallback<Vaccination> {
                        override fun onDataLoaded(data: List<Vaccination>) {
                            for (v in data) {
                                val age = v.age
                                // Vaccination age is in weeks: age 3 is day 21 from the batch
                                // date.
                                val date = DateUtils.rawDateFromAgeDays(batch.date!!, age * 7)
                                // A date that does not parse as yyyy-MM-dd throws inside the try,
                                // and only that vaccination is skipped.
                                val simpleDateFormat =
                                    SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

                                try {
                                    val d = simpleDateFormat.parse(date)
                                    val today = Calendar.getInstance().time
                                    val day = (24 * 60 * 60 * 1000).toLong()
                                    // Due dates parse to midnight. At 15:00, a vaccination due
                                    // today gives diff = −15 h and one due tomorrow gives +9 h, so
                                    // both are notified, while one due yesterday gives −39 h and
                                    // is not.
                                    val diff = d.time - today.time

                                    // only vaccinations due within a day either side of now
                                    if (!((diff < 0L) && (diff <= -day))) {
                                        if (diff <= day) {
                                            checkIfNotChecked(batch.id, v, batch)
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        override fun onEmptyData() {}

                        override fun onError(message: String) {}
                    }
                )
            }
        }
    }

    private fun checkIfNotChecked(
        id: String,
        v: Vaccination,
        batch: Batch
    ) {
        // Checks are fetched by batch id and then matched on vaccination id; duplicate matches
        // change nothing.
        vaccinationRepo!!.getCheckList(id, object : BaseDataSource.DataLoadCallback<VaccinationCheck> {
            override fun onDataLoaded(data: List<VaccinationCheck>) {
                var check = false
                for (vc in data) {
                    if (vc.vaccinationId == v.id) {
                        check = true
                    }
                }

                if (!check) {
                    showNotification(v, batch)
                }
            }

            // An empty check list arrives here and does nothing, so no notification is shown for
            // that vaccination.
            override fun onEmptyData() {}

            override fun onError(message: String) {}
        })
    }

    private fun showNotification(
        v: Vaccination,
        batch: Batch
    ) {
        val resultIntent = Intent(mContext, VaccinationActivity::class.java)

        // These extras let VaccinationActivity open on this batch and schedule.
        resultIntent.putExtra("schedule_id", v.scheduleId)
        resultIntent.putExtra("date_of_birth", batch.date)
        resultIntent.putExtra(VaccinationActivity.BATCH_ID_EXTRA, batch.id)
        resultIntent.putExtra(VaccinationActivity.BATCH_NAME_EXTRA, batch.name)

        val mNotificationUtils =
            NotificationUtils(mContext!!)
        val message =
            "${batch.name} ${v.infection} Vaccination is on ${
                DateUtils.dateFromAge(batch.date!!, v.age)
            }"

        // The third argument is the current time in milliseconds as text.
        mNotificationUtils.showNotificationMessage(
            "Batch Manager",
            message,
            Calendar.getInstance().timeInMillis.toString(),
            resultIntent
        )
    }

    /**
     * A missing batch list does nothing, and the lock has already been saved.
     */
    override fun onDataNotAvailable() {}
}
