/*
 * Drives the settings screen under Robolectric. With a user and a farm created through
 * TestSession, it taps each row and checks the activity or intent that row starts, then confirms
 * log out. Each tap reads the next started intent, so every row must start exactly one.
 */
package com.sydarix.app

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.sydarix.app.activities.farm.FarmDetailsActivity
import com.sydarix.app.activities.user.AccountActivity
import com.sydarix.app.activities.user.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun eachSettingLeadsWhereItSays() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm")
        val settings = TestSession.open<SettingsActivity> { SettingsActivity.start(it) }
        val list = settings.findViewById<ViewGroup>(R.id.settings_list)
        // Taps a row by its label and returns the intent it started. nextStartedActivity removes
        // that intent from the queue, so each call sees only its own tap.
        fun tap(item: String): Intent {
            TestSession.tapRow(list, item)
            return shadowOf(settings).nextStartedActivity
        }

        assertEquals(AccountActivity::class.java.name, tap("Account").component!!.className)
        val farmDetails = tap("Farm")
        assertEquals(FarmDetailsActivity::class.java.name, farmDetails.component!!.className)
        // The farm row must pass the created farm's id under the farm_id extra.
        assertEquals(farm.id, farmDetails.getStringExtra("farm_id"))
        // Contact Us opens a wa.me link; only the host is checked.
        assertEquals("wa.me", tap("Contact Us").data!!.host)
        assertEquals(Intent.ACTION_CHOOSER, tap("share").action)
        assertEquals(PrivacyPolicy::class.java.name, tap("About").component!!.className)

        // Log out asks for confirmation first. The positive button signs the user out, finishes
        // the screen and starts login, which the checks below rely on.
        TestSession.tapRow(list, "Log out")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSession.waitUntil { settings.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
