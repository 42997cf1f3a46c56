/*
 * Checks that the account screen shows the signed-in user's name and email. It also checks that
 * saving an edited name writes that name into the user's document in Firestore's users collection.
 */
package com.sydarix.app.activities.user

import android.app.Application
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.R
import com.sydarix.app.TestSession
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun accountShowsTheUserAndSavesANewName() {
        val user = TestSession.newUser(app, "Amina")
        val screen = TestSession.open<AccountActivity> { AccountActivity.start(it) }
        val name = screen.findViewById<EditText>(R.id.account_name)
        TestSession.waitUntil { name.text.toString() == "Amina" }
        assertEquals(user.email, screen.findViewById<TextView>(R.id.account_email).text.toString())

        name.setText("Amina K")
        screen.findViewById<android.view.View>(R.id.account_save).performClick()
        TestSession.waitUntil { stored(user.id) == "Amina K" }
    }

    /**
     * Reads only the name field; data is null for a missing document, so the result is then null
     * and the wait keeps polling.
     */
    private fun stored(userId: String): String? {
        val task = FirebaseFirestore.getInstance().collection("users").document(userId).get()
        TestSession.waitUntil { task.isComplete }
        return task.result!!.data?.get("name") as String?
    }
}
