package com.sydarix.app.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sydarix.app.utils.ReminderBroadcastReceiver
import java.util.Calendar

/**
 * Starts the background reminders: the daily records alarm and the vaccination reminder shown when
 * the user unlocks the phone.
 */
object Alarm {

    /** Hour of the day at which DailyAlarmReceiver runs. */
    private const val ALARM_HOUR = 18

    private var reminderReceiver: ReminderBroadcastReceiver? = null

    /**
     * Schedules DailyAlarmReceiver once a day from the next [ALARM_HOUR]:00. The same request code
     * each time replaces the earlier alarm rather than adding one.
     */
    fun setAlarm(context: Context) {
        val appContext = context.applicationContext
        val intent = Intent(appContext, DailyAlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, ALARM_HOUR)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        if (calendar.timeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)

        // ACTION_USER_PRESENT only reaches receivers registered at runtime.
        if (reminderReceiver == null) {
            reminderReceiver = ReminderBroadcastReceiver().also {
                appContext.registerReceiver(it, IntentFilter(Intent.ACTION_USER_PRESENT))
            }
        }
    }
}
