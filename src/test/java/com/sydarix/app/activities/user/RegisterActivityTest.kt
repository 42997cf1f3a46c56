/*
 * Walks from the login screen to the register screen and submits the form twice. First an empty
 * name and an email with no @ sign must each get an error on its label, with nobody signed in.
 * Then a valid name and fresh email must create a signed-in user with that email and display name,
 * save its uid as the app's user id, finish the screen and start the batch list.
 */
package com.sydarix.app.activities.user

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.data.preferences.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun badInputIsRefusedAndANewAccountIsLoggedIn() {
        val login = TestSession.open<LoginActivity> { LoginActivity.start(it) }
        login.findViewById<View>(R.id.register_button).performClick()
        // Robolectric only records the intent the login screen starts, so the register screen is
        // built from that intent here.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity)
            .setup().get()

        fill(register, "", "amina.farm.test", TestSession.PASSWORD)
        // Both fields carry errors after one submit, so all fields are checked rather than
        // stopping at the first bad one.
        assertEquals("Please add a valid name", register.findViewById<TextInputLayout>(R.id.name_label).error)
        assertEquals("Please use a valid email", register.findViewById<TextInputLayout>(R.id.email_label).error)
        assertNull(FirebaseAuth.getInstance().currentUser)

        val email = TestSession.newEmail()
        fill(register, "Amina", email, TestSession.PASSWORD)
        TestSession.waitUntil { register.isFinishing }
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals(email, user.email)
        assertEquals("Amina", user.displayName)
        // The new account's uid is also expected in the app's stored user id.
        assertEquals(user.uid, PreferenceUtils.getUserId())
        assertEquals(BatchListActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
    }

    private fun fill(screen: RegisterActivity, name: String, email: String, password: String) {
        screen.findViewById<EditText>(R.id.name).setText(name)
        screen.findViewById<EditText>(R.id.email).setText(email)
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<View>(R.id.email_sign_in_button).performClick()
    }
}
