/*
 * Posts batch-record reminders when a broadcast arrives. onReceive shows a greeting, then asks the
 * batch repository for today's records and may show a follow-up depending on which kinds exist.
 * Every notification goes through showNotification, which uses the channel from getChannelId and
 * one fixed id, so each post replaces the one before.
 */
package com.sydarix.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.sydarix.app.R
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.data.utils.RepositoryUtils
import kotlin.random.Random

/**
 * String resource ids for the no-records reminder; one is picked at random, so adding an id here
 * adds a variant.
 */
val NO_RECORDS_MESSAGE = intArrayOf(R.string.no_records_1, R.string.no_records_2, R.string.no_records_3)

class DailyAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Posted before the lookup; a follow-up from the callback reuses the notification id and
        // replaces it, so with no follow-up the greeting stays.
        showNotification(context, "Hello Farmer")
        RepositoryUtils.getBatchRepo(context).getTodayRecords {
            Log.d("RECORDS:::", it.toString())
            // Example: batch with no feeds and no others gives a random message; batch with others
            // but no feeds takes the next branch; any feeds, or no batch, posts nothing more.
            if(it.hasBatch && (!it.hasFeeds && !it.hasOthers)){
                // The upper bound is exclusive, so with three ids the index is 0, 1 or 2.
                val message = context.getString(NO_RECORDS_MESSAGE[Random.nextInt(0, NO_RECORDS_MESSAGE.size)])
                showNotification(context, message)
            } else if (it.hasBatch && !it.hasFeeds){
                showNotification(context,"You have a batch which has no feeding records today, this will affect the FCR.")
            }

        }
    }

    private fun checkForAnyData(): String {
        TODO("Not yet implemented")
    }

    private fun showNotification(context: Context, message: String) {
        val currentTimeMillis = System.currentTimeMillis()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, BatchListActivity::class.java)
        // Tapping clears any activities above an existing BatchListActivity in the task.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each post.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mBuilder = NotificationCompat.Builder(context, getChannelId(context))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Batch Records")
            .setContentText(message)
            .setSound(alertSound)
            .setAutoCancel(true)
            .setWhen(currentTimeMillis)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(pendingIntent)
        notificationManager.notify(5, mBuilder.build())
    }

    private fun getChannelId(context: Context): String {
        // Channels exist only from API 26; below that the returned id is ignored by
        // NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("com.example.alarm_notification_channel", name, importance)
            mChannel.description = description
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
        // Must match the id the channel was created with.
        return "com.example.alarm_notification_channel"
    }
}
