/*
 * Drives the licence screen, PaymentsActivity, against an ApiServer that is started before each
 * test and stopped after it. One test checks the key field. A blank key is refused with an error
 * on its label, and a key the server rejects shows the server's message and stores no licence. The
 * other test checks the why-pay link and the use-for-free button, which stores "limited", starts
 * the batch list and finishes the screen.
 */
package com.sydarix.app.licence

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.R
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.startedBy
import com.sydarix.app.texts
import com.sydarix.app.utils.licence.PaymentsActivity
import com.sydarix.app.utils.licence.WhyPayActivity
import com.sydarix.app.waitFor
import com.sydarix.server.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceScreenTest {

    @Before
    fun startServer() {
        ApiServer.start()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
    }

    private fun openLicenceScreen(): PaymentsActivity {
        // Builds the activity from the intent that startedBy yields for PaymentsActivity.start,
        // and setup takes it through create, start and resume.
        return Robolectric.buildActivity(PaymentsActivity::class.java,
                startedBy { PaymentsActivity.start(it) }).setup().get()
    }

    @Test
    fun keysAreCheckedByTheServer() {
        val activity = openLicenceScreen()
        val key = activity.findViewById<EditText>(R.id.voucher_input)
        val submit = activity.findViewById<android.view.View>(R.id.button_submit_voucher)

        // A key of spaces only gets the label error right after the click, with no wait.
        key.setText("   ")
        submit.performClick()
        assertEquals("Please enter a valid Key.", activity.findViewById<TextInputLayout>(R.id.voucher_label).error)

        key.setText("ABCD-1234")
        submit.performClick()
        // The server's answer arrives asynchronously, so the screen's texts are polled for the
        // message instead of asserted at once.
        waitFor("the server's answer") {
            "This licence key is not valid" in activity.window.decorView.texts()
        }
        // The default "none" comes back only when no "licence" value is stored, so a rejected key
        // leaves nothing saved.
        assertEquals("none", Prefs.getString("licence", "none"))
    }

    @Test
    fun useForFreeAndWhyPay() {
        val activity = openLicenceScreen()

        activity.findViewById<android.view.View>(R.id.why_pay).performClick()
        assertEquals(WhyPayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<android.view.View>(R.id.use_free).performClick()
        assertEquals("limited", Prefs.getString("licence", ""))
        assertEquals(BatchListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
