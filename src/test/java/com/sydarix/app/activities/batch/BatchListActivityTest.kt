/*
 * Opens the home screen for a freshly registered user with one farm and drives its bottom
 * navigation, its options menu and logout. Tabs are chosen by clicking children of bottom_nav by
 * index, and the fragment on show is found as the only one in home_frame. Menu items are clicked
 * through the shadow, and the resulting intent is read from nextStartedActivity, which consumes
 * it. The logout test then builds the launcher again to check that it now goes to login.
 */
package com.sydarix.app.activities.batch

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.sydarix.app.PrivacyPolicy
import com.sydarix.app.R
import com.sydarix.app.SettingsActivity
import com.sydarix.app.SetupActivity
import com.sydarix.app.TestSession
import com.sydarix.app.activities.BillingActivity
import com.sydarix.app.activities.user.AccountActivity
import com.sydarix.app.activities.user.LoginActivity
import com.sydarix.app.fragments.batch.ActivityLogFragment
import com.sydarix.app.fragments.batch.BatchListFragment
import com.sydarix.app.fragments.farm.FarmFragment
import com.sydarix.app.fragments.farm.FarmListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen, opened for a logged-in user with a farm. */
@RunWith(RobolectricTestRunner::class)
class BatchListActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var home: BatchListActivity

    @Before
    fun setUp() {
        // Every test needs a signed-in user with a current farm before the home screen is built,
        // so reset runs first and newFarm runs before open.
        TestSession.reset()
        val user = TestSession.newUser(app)
        TestSession.newFarm(app, user.id, "Hill Farm")
        home = TestSession.open { BatchListActivity.start(it) }
    }

    @Test
    fun eachTabShowsItsContent() {
        // The Batches fragment is shown at start, even though its tab is the middle child, index
        // 1.
        assertTrue(shown() is BatchListFragment)
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav)

        // Child 0 is Activities, 1 is Batches and 2 is Farm.
        tabs.getChildAt(0).performClick()
        assertTrue(shown() is ActivityLogFragment)
        assertEquals("Activities", home.findViewById<TextView>(R.id.toolbar_title).text)

        tabs.getChildAt(2).performClick()
        assertTrue(shown() is FarmFragment)
        // The Farm tab's entries load after the fragment is shown, so their texts are waited for.
        TestSession.waitUntil {
            TestSession.texts(home.findViewById(R.id.home_frame)).containsAll(listOf("Expenses", "Sales", "Vaccination"))
        }

        tabs.getChildAt(1).performClick()
        assertTrue(shown() is BatchListFragment)
        assertEquals("Batches", home.findViewById<TextView>(R.id.toolbar_title).text)
    }

    @Test
    fun plusAndNewBatchOpenTheFormFromEveryTab() {
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav)
        // Both the floating button and the add_batch menu item must open the form on each of the
        // three tabs, including after switching away from Batches.
        for (tab in 0..2) {
            tabs.getChildAt(tab).performClick()
            home.findViewById<View>(R.id.new_batch_button).performClick()
            assertEquals(BatchFormActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
            shadowOf(home).clickMenuItem(R.id.action_add_batch)
            assertEquals(BatchFormActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun menuEntriesOpenTheirScreens() {
        // Each entry's intent is read right after its click, so a later entry never sees an
        // earlier entry's leftover intent.
        mapOf(
            R.id.action_archived to ArchivedBatchesActivity::class.java,
            R.id.action_farm_settings to SettingsActivity::class.java,
            R.id.action_account to AccountActivity::class.java,
            R.id.action_upgrade to BillingActivity::class.java,
            R.id.nav_about to PrivacyPolicy::class.java
        ).forEach { (item, screen) ->
            shadowOf(home).clickMenuItem(item)
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }

        shadowOf(home).clickMenuItem(R.id.nav_share)
        // Share goes through a chooser, while the next entry opens a link whose host is wa.me.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivity.action)
        shadowOf(home).clickMenuItem(R.id.nav_whatsapp)
        assertEquals("wa.me", shadowOf(home).nextStartedActivity.data!!.host)

        shadowOf(home).clickMenuItem(R.id.action_farms)
        // The farms item starts no activity; it shows a FarmListFragment under the tag "farms".
        TestSession.waitUntil { home.supportFragmentManager.findFragmentByTag("farms") is FarmListFragment }
    }

    @Test
    fun logOutConfirmsOpensLoginAndTheNextStartLandsThere() {
        shadowOf(home).clickMenuItem(R.id.action_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog signs the user out and finishes the screen; the signed-out state
        // is then checked directly through FirebaseAuth.
        TestSession.waitUntil { home.isFinishing }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // A launcher built after logout must go straight to login.
        val setup = Robolectric.buildActivity(SetupActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
    }

    /**
     * single throws if home_frame holds no fragment or several, so each check also shows that the
     * previous tab's fragment was replaced.
     */
    private fun shown() = home.supportFragmentManager.fragments.single { it.id == R.id.home_frame }
}
