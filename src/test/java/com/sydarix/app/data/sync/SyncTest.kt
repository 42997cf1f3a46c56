package com.sydarix.app.data.sync

import android.os.Looper
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.TestSession
import com.sydarix.app.activities.batch.BatchTestKit
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.local.DeathLocalDataSource
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.User
import com.sydarix.app.data.remote.UserEndPoints
import com.sydarix.app.data.utils.ApiUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.executors.AppExecutors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    private fun <T> onDisk(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs Sync.syncAll as the first run does and returns whether every table went through. */
    private fun syncAll(): Boolean {
        var result: Boolean? = null
        Sync.getInstance().setListener(object : SyncListener {
            override fun onSuccess() { result = true }
            override fun onFail() { result = false }
        }).syncAll(context)
        waitFor { result != null }
        return result!!
    }

    /** Logs in, through the login screen's repository, an account that only the REST server holds. */
    private fun logInWithAServerAccount() {
        val email = TestSession.newEmail()
        (ApiUtils.getEndPoints(UserEndPoints::class.java) as UserEndPoints)
            .register("Ann", email, "", TestSession.PASSWORD).execute()
        var done = false
        RepositoryUtils.getUserRepo(context).login(email, TestSession.PASSWORD, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { done = true }
            override fun onError(message: String) = error(message)
        })
        waitFor { done }
    }

    @Test
    fun syncAllPushesNewRowsAndMarksThemSynced() {
        logInWithAServerAccount()
        val dao = BManagerDatabase.getInstance(context).deathDao()
        val death = Death("batch-1", "2024-03-01", 3, "cold")
        DeathLocalDataSource.getInstance(AppExecutors(), dao).saveData(death)
        waitFor { onDisk { dao.getDeath("batch-1") }.isNotEmpty() }

        assertTrue(syncAll())
        val synced = onDisk { dao.getDeathById(death.id) }
        assertTrue(synced.serverId > 0)
        assertEquals(3, synced.count)
        assertTrue(onDisk { dao.getNew() }.isEmpty())
    }

    @Test
    fun aDeletedDeathStaysGoneAfterTheSyncThatFollows() {
        TestSession.newUser(context)
        val deaths = RepositoryUtils.getDeathRepo(context)
        val dao = BManagerDatabase.getInstance(context).deathDao()
        val kept = Death("batch-1", "2024-03-01", 3, "cold")
        deaths.saveData(kept)
        assertTrue(syncAll())
        val deleted = Death("batch-1", "2024-03-02", 5, "heat")
        deaths.saveData(deleted)
        assertTrue(syncAll())

        deaths.deleteDataItem(deleted, "batch-1")
        waitFor { onDisk { dao.getDeath("batch-1") }.size == 1 }
        assertTrue(syncAll())
        assertEquals(listOf(kept.id), onDisk { dao.getDeath("batch-1") }.map { it.id })
    }

    @Test
    fun aSecondAccountDoesNotReceiveTheFirstOnesBatch() {
        val ann = TestSession.newUser(context, "Ann")
        val batch = BatchTestKit.saveBatch("Flock A", ann.id, TestSession.newFarm(context, ann.id, "Hill Farm").id)
        assertTrue(syncAll())
        var loggedOut = false
        RepositoryUtils.getUserRepo(context).logOut(object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { loggedOut = true }
            override fun onError(message: String) = error(message)
        })
        waitFor { loggedOut }
        Prefs.clear()

        val bob = TestSession.newUser(context, "Bob")
        TestSession.newFarm(context, bob.id, "Valley Farm")
        assertTrue(syncAll())
        val batches = onDisk { BManagerDatabase.getInstance(context).batchDao().getAllBatches() }
        assertTrue(batches.none { it.id == batch.id })
    }
}
