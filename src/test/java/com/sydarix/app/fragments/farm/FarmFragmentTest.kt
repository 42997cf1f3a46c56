/*
 * Checks that the third item of the batch list home's bottom navigation shows three farm features,
 * and that tapping each feature starts its own activity. Each test first calls TestSession.reset,
 * then creates a user and a farm so the home screen has a farm to show.
 */
package com.sydarix.app.fragments.farm

import android.app.Application
import android.view.ViewGroup
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.activities.ExpensesActivity
import com.sydarix.app.activities.SalesActivity
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.activities.vaccination.VaccinationScheduleActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FarmFragmentTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun farmTabItemsOpenTheirScreens() {
        val user = TestSession.newUser(app)
        TestSession.newFarm(app, user.id, "Hill Farm")
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        // Clicks the third child of the bottom navigation, which the wait below expects to bring
        // up the farm features list.
        home.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(2).performClick()
        // The list fills asynchronously, so the test waits for exactly three rows before reading
        // it. Until the list exists, findViewById gives null, which is why the call is null-safe.
        TestSession.waitUntil { home.findViewById<ViewGroup>(R.id.farm_features_list)?.childCount == 3 }
        val list = home.findViewById<ViewGroup>(R.id.farm_features_list)

        mapOf(
            "Expenses" to ExpensesActivity::class.java,
            "Sales" to SalesActivity::class.java,
            "Vaccination" to VaccinationScheduleActivity::class.java
        ).forEach { (item, screen) ->
            TestSession.tapRow(list, item)
            // nextStartedActivity removes the earliest intent not yet read, so each tap is checked
            // against its own intent, in the map's order.
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
