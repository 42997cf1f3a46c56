/*
 * Checks that the farms menu on the batch list home lists the user's farms. It also checks that a
 * row's settings view starts FarmDetailsActivity, and that tapping a farm's row makes it the
 * current farm and closes the list. Two farms are created, and the list is found through
 * BatchTestKit.farmList and read only once it holds both rows.
 */
package com.sydarix.app.fragments.farm

import android.app.Application
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.activities.batch.BatchTestKit.farmList
import com.sydarix.app.activities.farm.FarmDetailsActivity
import com.sydarix.app.data.preferences.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FarmListFragmentTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun theUsersFarmsAreListedAndATapSwitchesTheFarm() {
        val user = TestSession.newUser(app)
        val second = TestSession.newFarm(app, user.id, "Valley Farm")
        val first = TestSession.newFarm(app, user.id, "Hill Farm")
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }

        shadowOf(home).clickMenuItem(R.id.action_farms)
        TestSession.waitUntil { farmList(home)?.childCount == 2 }
        // Hill Farm was created last, and it is the current farm before any row is tapped.
        assertEquals(first.id, PreferenceUtils.farmId)

        // Clicks only the settings view inside the first row, not the row itself, so the details
        // screen opens.
        farmList(home)!!.getChildAt(0).findViewById<android.view.View>(R.id.setting_farm).performClick()
        assertEquals(FarmDetailsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        TestSession.tapRow(farmList(home)!!, "Valley Farm")
        assertEquals(second.id, PreferenceUtils.farmId)
        // Waiting for the fragment tagged "farms" to go shows that picking a farm also closes the
        // list.
        TestSession.waitUntil { home.supportFragmentManager.findFragmentByTag("farms") == null }
    }
}
