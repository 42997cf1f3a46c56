/*
 * Builds a reminder notification and posts it. On Android O and later it first creates the
 * channel, because posting there needs one. The pending intent and the notification use fixed ids,
 * so each call updates the earlier reminder rather than adding another.
 */
package com.sydarix.app.ui.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.sydarix.app.R

/**
 * Posts the app's reminder notifications on their own channel.
 */
class NotificationUtils(private val mContext: Context) {

    /**
     * Shows message under [Config.NOTIFICATION_ID], so a newer reminder replaces the one before.
     * timeStamp is the time in milliseconds shown on the notification; a tap opens intent.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        // NEW_TASK allows the start from a context that may not be an activity. CLEAR_TOP brings
        // an existing copy of the target forward instead of stacking another.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one pending intent, with
        // its extras replaced by those of the newest intent.
        val pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, mContext.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // A timeStamp that is not a number, such as "", falls back to the current time.
        val notification = NotificationCompat.Builder(mContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setWhen(timeStamp.toLongOrNull() ?: System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        notificationManager.notify(Config.NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "com.sydarix.app.reminders"
    }
}
