/*
 * Tests the login screen against an account made through TestSession and then signed out. A wrong
 * password must show an error, leave no current user and start no screen, while the right one
 * signs that user in and starts the setup screen. A password reset is refused for an unknown email
 * and sent for a known one, each judged by text shown in the window.
 */
package com.sydarix.app.activities.user

import android.app.Application
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.sydarix.app.R
import com.sydarix.app.SetupActivity
import com.sydarix.app.TestSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun aWrongPasswordIsRefusedAndTheRightOneLogsIn() {
        val user = TestSession.newUser(app)
        // Signing out makes the login screen the only way currentUser can become set, which the
        // asserts below rely on.
        FirebaseAuth.getInstance().signOut()
        val login = TestSession.open<LoginActivity> { LoginActivity.start(it) }

        signIn(login, user.email, "wrong-password")
        // The whole window's texts are searched, so the error may show in any view.
        TestSession.waitUntil { TestSession.texts(login.window.decorView).any { it.contains("password is invalid") } }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(login).nextStartedActivity)

        signIn(login, user.email, TestSession.PASSWORD)
        TestSession.waitUntil { login.isFinishing }
        assertEquals(user.id, FirebaseAuth.getInstance().currentUser!!.uid)
        // A successful login finishes the screen and starts SetupActivity.
        assertEquals(SetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPasswordResetIsSentForAKnownEmailAndRefusedForAnUnknownOne() {
        val user = TestSession.newUser(app)
        FirebaseAuth.getInstance().signOut()
        val login = TestSession.open<LoginActivity> { LoginActivity.start(it) }
        // A lambda, so each poll reads the window's texts afresh.
        val shown = { TestSession.texts(login.window.decorView) }

        // A newly made email, expected to belong to no account.
        login.findViewById<EditText>(R.id.email).setText(TestSession.newEmail())
        login.findViewById<View>(R.id.forgot_password_button).performClick()
        TestSession.waitUntil { "No account uses this email" in shown() }

        login.findViewById<EditText>(R.id.email).setText(user.email)
        login.findViewById<View>(R.id.forgot_password_button).performClick()
        TestSession.waitUntil { "A reset link has been sent to ${user.email}" in shown() }
    }

    private fun signIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.sign_in_button).performClick()
    }
}
