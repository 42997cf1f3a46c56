/*
 * Application class that configures the shared Prefs store when the process starts and hands out
 * the billing lifecycle object on demand.
 */
package com.sydarix.app

import android.content.ContextWrapper
import androidx.multidex.MultiDexApplication
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.utils.billing.BillingClientLifecycle

class App : MultiDexApplication() {

    /**
     * No field stores the billing object; every read calls getInstance with this application.
     */
    val billingClientLifecycle: BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)

    override fun onCreate() {
        super.onCreate()

        // Prefs is set up here, before any activity runs, so later Prefs calls elsewhere find a
        // configured store.
        Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()
    }

}
