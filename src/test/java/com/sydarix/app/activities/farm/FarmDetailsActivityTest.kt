/*
 * Opens the farm details screen for a farm made through TestSession and checks three things. An
 * empty name is refused with an error on the name's label. An edited name and location reach the
 * farm's document in Firestore and load again on a freshly opened screen. Deleting after the
 * confirm dialog removes that document.
 */
package com.sydarix.app.activities.farm

import android.app.Application
import android.content.DialogInterface
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.activities.batch.BatchTestKit
import com.sydarix.app.data.models.Farm
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FarmDetailsActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    @Test
    fun farmLoadsSavesAnEditAndRefusesAnEmptyName() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm")

        var screen = open(farm.id)
        val name = screen.findViewById<EditText>(R.id.farm_name)
        // The name loads on a later looper pass, so the test waits for it.
        TestSession.waitUntil { name.text.toString() == "Hill Farm" }

        name.setText("")
        screen.findViewById<android.view.View>(R.id.farm_save).performClick()
        // The error is checked straight after the click, with no wait, so the refusal is expected
        // at once.
        assertEquals("Please add a valid name",
            screen.findViewById<TextInputLayout>(R.id.farm_name_label).error.toString())

        name.setText("Valley Farm")
        screen.findViewById<EditText>(R.id.farm_location).setText("Gulu")
        screen.findViewById<android.view.View>(R.id.farm_save).performClick()
        TestSession.waitUntil { remote(farm.id)?.name == "Valley Farm" }
        assertEquals("Gulu", remote(farm.id)!!.location)

        // A new screen instance shows the saved values are read back, not left over in the old
        // screen's fields.
        screen = open(farm.id)
        TestSession.waitUntil { screen.findViewById<EditText>(R.id.farm_name).text.toString() == "Valley Farm" }
        assertEquals("Gulu", screen.findViewById<EditText>(R.id.farm_location).text.toString())

        // A deleted farm is gone from the server too, so no snapshot brings it back.
        screen.findViewById<android.view.View>(R.id.farm_delete).performClick()
        BatchTestKit.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSession.waitUntil { remote(farm.id) == null }
    }

    /** Started the way the farm list's gear starts it. */
    private fun open(farmId: String) = TestSession.open<FarmDetailsActivity> { FarmDetailsActivity.start(it, farmId) }

    /**
     * Reads the farm straight from Firestore, running the looper until the read task finishes;
     * toObject gives null for a missing document, which the delete check relies on.
     */
    private fun remote(farmId: String): Farm? {
        val task = FirebaseFirestore.getInstance().collection("farms").document(farmId).get()
        TestSession.waitUntil { task.isComplete }
        return task.result!!.toObject(Farm::class.java)
    }
}
