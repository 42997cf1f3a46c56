/*
 * Opens the privacy-policy screen through its start method and checks the version label text. The
 * expected text must be updated whenever the app version changes.
 */
package com.sydarix.app

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @Test
    fun aboutShowsTheVersion() {
        val screen = TestSession.open<PrivacyPolicy> { PrivacyPolicy.start(it) }
        assertEquals("Version 1.0.5", screen.findViewById<TextView>(R.id.version).text.toString())
    }
}
