/*
 * Checks under Robolectric that the application sets up Prefs, so a written string reads back. It
 * also checks that billingClientLifecycle gives the same object on repeated reads.
 */
package com.sydarix.app

import org.robolectric.RuntimeEnvironment
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun applicationConfiguresPrefs() {
        val app = RuntimeEnvironment.getApplication() as App
        Prefs.putString("probe", "ok")
        assertEquals("ok", Prefs.getString("probe", ""))
        assertEquals(app.billingClientLifecycle, app.billingClientLifecycle)
    }
}
