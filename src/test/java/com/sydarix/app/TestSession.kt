package com.sydarix.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.sync.Sync
import com.sydarix.app.data.sync.SyncListener
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.server.ApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * For the screen tests: the stand-ins started with nobody signed in, the main looper run until a
 * condition holds, and a new user and farm made through the app's own repositories.
 */
object TestSession {

    const val PASSWORD = "secret1"

    /**
     * Starts the REST stand-in before any repository is built, signs out whoever is in and, as a
     * logout does, empties the farm cache that the process keeps.
     */
    fun reset() {
        ApiServer.start()
        FirebaseAuth.getInstance().signOut()
        RepositoryUtils.getFarmRepo(RuntimeEnvironment.getApplication()).clearCache()
    }

    /** Runs the main looper until the condition holds; disk and network work run on their own threads. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Runs Sync.syncAll as the first run does and returns whether every table went through. */
    fun syncAll(context: Context): Boolean {
        var result: Boolean? = null
        Sync.getInstance().setListener(object : SyncListener {
            override fun onSuccess() { result = true }
            override fun onFail() { result = false }
        }).syncAll(context)
        waitUntil { result != null }
        return result!!
    }

    /** Runs a screen's start(context, ...) from a running activity, as the app's callers do, and opens what it started. */
    inline fun <reified A : Activity> open(start: (Context) -> Unit): A {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        return Robolectric.buildActivity(A::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** Every text shown in the view's tree. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the row of a list (a laid-out RecyclerView or other ViewGroup) that shows the text. */
    fun tapRow(list: ViewGroup, text: String) {
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun newEmail() = "u" + UUID.randomUUID().toString().take(8) + "@farm.test"

    /** Registers a new account through UserRepository, as the register screen does; it stays signed in. */
    fun newUser(context: Context, name: String = "Test User"): User {
        var registered: User? = null
        RepositoryUtils.getUserRepo(context).register(User(null, name, newEmail(), PASSWORD, "none"),
            object : UserDataSource.UserCallBack {
                override fun onSuccess(user: User?) { registered = user }
                override fun onError(message: String) = error(message)
            })
        waitUntil { registered != null }
        return registered!!
    }

    /** Creates a farm of the user through FarmRepository and makes it the current farm. */
    fun newFarm(context: Context, userId: String, name: String): Farm {
        var created: Farm? = null
        RepositoryUtils.getFarmRepo(context).createFarm(Farm(userId, name), object : FarmDataSource.FarmCallback {
            override fun onLoad(farm: Farm) { created = farm }
            override fun onFail(message: String) = error(message)
        })
        waitUntil { created != null }
        PreferenceUtils.setFarm(created!!)
        return created!!
    }
}
