/*
 * A vaccine reminder is followed from alarm to screen. A batch hatched seven days ago is saved on
 * a schedule with an age-1 vaccine. The daily alarm is set and its receiver is run by hand, then
 * the user-present receiver posts a reminder whose content intent opens VaccinationActivity for
 * that batch. Each notification is read from the shadow NotificationManager through its
 * PendingIntent, whose saved intent shows what a tap would start.
 */
package com.sydarix.app.vaccination

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.activities.vaccination.VaccinationActivity
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.services.Alarm
import com.sydarix.app.services.DailyAlarmReceiver
import com.sydarix.app.texts
import com.sydarix.app.ui.notification.Config
import com.sydarix.app.utils.ReminderBroadcastReceiver
import com.sydarix.app.waitFor
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Reads the intent that a tap on the notification with this id would send, taken from its
     * content PendingIntent's shadow.
     */
    private fun openedBy(id: Int): Intent = shadowOf(notifications.getNotification(id).contentIntent).savedIntent

    @Test
    fun aVaccineDueTodayIsRemindedAndOpensTheBatchChecklist() {
        PreferenceUtils.setFarmId("farm-reminders")
        val vaccinations = RepositoryUtils.getVaccinationRepo(app)
        val due = Vaccination(scheduleId = "schedule-reminders", age = 1, infection = "Gumboro", vaccine = "D78", method = "Water")
        vaccinations.createVaccination(due)
        // Hatched a week ago, so the week-1 vaccine is due today
        val batch = Batch(date = LocalDate.now().minusDays(7).toString(), name = "Broilers B",
                vaccinationSchedule = "schedule-reminders", farmId = "farm-reminders")
        // The creation callback does nothing, because the batch's own id is what the test later
        // compares with the notification's extra.
        RepositoryUtils.getBatchRepo(app).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {}
        })

        // The app's start sets the daily alarm
        Alarm.setAlarm(app)
        // The alarm that setAlarm registered is taken from the shadow AlarmManager, and its
        // operation's saved intent names the receiver.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertEquals(DailyAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // The receiver is called directly with the alarm's own intent instead of waiting for the
        // alarm to fire.
        DailyAlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        waitFor("the daily notification") { notifications.size() > 0 }
        assertEquals(BatchListActivity::class.java.name, openedBy(5).component!!.className)

        ReminderBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        // A count of 2 shows that the reminder is posted beside the daily notification, not in its
        // place.
        waitFor("the vaccination reminder") { notifications.allNotifications.size == 2 }
        val opens = openedBy(Config.NOTIFICATION_ID)
        assertEquals(VaccinationActivity::class.java.name, opens.component!!.className)
        assertEquals(batch.id, opens.getStringExtra(VaccinationActivity.BATCH_ID_EXTRA))

        // The notification opens the batch's checklist on its schedule
        val activity = Robolectric.buildActivity(VaccinationActivity::class.java, opens).setup().get()
        waitFor("the due vaccine on the checklist") { "Gumboro" in activity.window.decorView.texts() }
    }
}
