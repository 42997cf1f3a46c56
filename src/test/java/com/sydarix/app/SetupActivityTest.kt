/*
 * Drives the launcher activity through Robolectric with the launch intent the package manager
 * resolves, and checks where it sends a user in three states: signed out, signed in without a
 * farm, and signed in with a farm. Each test starts from TestSession.reset, so no one is signed in
 * and the farm cache is empty. It then runs the main looper with waitUntil until the screen
 * finishes or shows its sync message, and reads the started activity from the shadow.
 */
package com.sydarix.app

import android.app.Application
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.activities.user.LoginActivity
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.preferences.PreferenceUtils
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

/** The launcher, as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    /**
     * Building with the resolved launcher intent, rather than a bare one, starts the activity as a
     * tap on the app icon would; setup() takes it through create, start and resume.
     */
    private fun launch(): SetupActivity = Robolectric.buildActivity(
        SetupActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    @Test
    fun aLoggedOutUserLandsOnLogin() {
        val setup = launch()
        TestSession.waitUntil { setup.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        // Reading nextStartedActivity consumes the intent, so this second read being null shows
        // that only one screen was started.
        assertNull(shadowOf(setup).nextStartedActivity)
    }

    @Test
    fun firstRunCreatesMyFarmSyncsAndOpensTheBatchList() {
        val user = TestSession.newUser(app)
        val setup = launch()
        val status = setup.findViewById<TextView>(R.id.status_message)
        // The status reaching sync_complete is the signal that the first run has finished, so the
        // farm query below runs only after it.
        TestSession.waitUntil { status.text == setup.getString(R.string.sync_complete) }

        val farms = FirebaseFirestore.getInstance().collection("farms").whereEqualTo("userId", user.id).get()
        TestSession.waitUntil { farms.isComplete }
        val farm = farms.result!!.toObjects(Farm::class.java).single()
        assertEquals("My Farm", farm.name)
        assertEquals(farm.id, PreferenceUtils.farmId)
        assertEquals(BatchListActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun withAFarmTheBatchListOpensAtOnce() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm")
        // newFarm stored this farm's id, so blanking it here means the id read back at the end
        // must have been written by the launcher.
        PreferenceUtils.setFarmId("")
        val setup = launch()
        TestSession.waitUntil { setup.isFinishing }
        assertEquals(BatchListActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertEquals(farm.id, PreferenceUtils.farmId)
    }
}
