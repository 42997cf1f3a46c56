/*
 * Calls Alarm.setAlarm again once the device reports boot completed; any other broadcast action is
 * ignored.
 */
package com.sydarix.app.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action.equals("android.intent.action.BOOT_COMPLETED")) {
            Alarm.setAlarm(context!!)
        }

    }
}
