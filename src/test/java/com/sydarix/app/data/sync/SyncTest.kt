/*
 * Tests that TestSession.syncAll pushes local rows to the server and keeps local data correct. One
 * test saves a death straight into Room and expects it given a server id, with no rows left to
 * push. Others check that a synced batch keeps its owner in its users, that a deleted death stays
 * deleted after the next sync, and that a batch synced by one account is not fetched for a second
 * account after logout. Each test logs in first, since syncing works for a logged-in account.
 */
package com.sydarix.app.data.sync

import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.TestSession
import com.sydarix.app.activities.batch.BatchTestKit
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.local.DeathLocalDataSource
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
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

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSession.reset()

    /** Logs in, through the login screen's repository, an account that only the REST server holds. */
    private fun logInWithAServerAccount() {
        // This account is made only through the REST endpoint, then logged in through the user
        // repository.
        val email = TestSession.newEmail()
        (ApiUtils.getEndPoints(UserEndPoints::class.java) as UserEndPoints)
            .register("Ann", email, "", TestSession.PASSWORD).execute()
        var done = false
        RepositoryUtils.getUserRepo(context).login(email, TestSession.PASSWORD, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { done = true }
            override fun onError(message: String) = error(message)
        })
        TestSession.waitUntil { done }
    }

    @Test
    fun syncAllPushesNewRowsAndMarksThemSynced() {
        logInWithAServerAccount()
        val dao = BManagerDatabase.getInstance(context).deathDao()
        val death = Death("batch-1", "2024-03-01", 3, "cold")
        // Saved through the local data source alone, so only Room has the row until a sync.
        DeathLocalDataSource.getInstance(AppExecutors(), dao).saveData(death)
        TestSession.waitUntil { BatchTestKit.io { dao.getDeath("batch-1") }.isNotEmpty() }

        // syncAll reports success as true, and it is asserted before any result is read.
        assertTrue(TestSession.syncAll(context))
        val synced = BatchTestKit.io { dao.getDeathById(death.id) }
        // A positive serverId marks the row as pushed, and an empty getNew means no unsynced rows
        // remain.
        assertTrue(synced.serverId > 0)
        assertEquals(3, synced.count)
        assertTrue(BatchTestKit.io { dao.getNew() }.isEmpty())
    }

    @Test
    fun aSyncedBatchKeepsItsPeople() {
        logInWithAServerAccount()
        val batch = BatchTestKit.saveBatch("Flock A", PreferenceUtils.userId, "farm-1")
        assertTrue(TestSession.syncAll(context))
        assertTrue(BatchTestKit.stored(batch.id)!!.serverId > 0)
        // After syncing, the batch's users list is expected to hold only the owner's id.
        assertEquals(listOf(PreferenceUtils.userId), BatchTestKit.stored(batch.id)!!.users)
    }

    @Test
    fun aDeletedDeathStaysGoneAfterTheSyncThatFollows() {
        TestSession.newUser(context)
        val deaths = RepositoryUtils.getDeathRepo(context)
        val dao = BManagerDatabase.getInstance(context).deathDao()
        val kept = Death("batch-1", "2024-03-01", 3, "cold")
        deaths.saveData(kept)
        // Each death is synced right after it is saved, so both exist on the server before the
        // delete.
        assertTrue(TestSession.syncAll(context))
        val deleted = Death("batch-1", "2024-03-02", 5, "heat")
        deaths.saveData(deleted)
        assertTrue(TestSession.syncAll(context))

        deaths.deleteDataItem(deleted, "batch-1")
        // The delete must show locally first, leaving one row before the next sync runs.
        TestSession.waitUntil { BatchTestKit.io { dao.getDeath("batch-1") }.size == 1 }
        assertTrue(TestSession.syncAll(context))
        // The sync must not bring the deleted death back; only the kept one remains.
        assertEquals(listOf(kept.id), BatchTestKit.io { dao.getDeath("batch-1") }.map { it.id })
    }

    @Test
    fun aSecondAccountDoesNotReceiveTheFirstOnesBatch() {
        val ann = TestSession.newUser(context, "Ann")
        val batch = BatchTestKit.saveBatch("Flock A", ann.id, TestSession.newFarm(context, ann.id, "Hill Farm").id)
        assertTrue(TestSession.syncAll(context))
        var loggedOut = false
        RepositoryUtils.getUserRepo(context).logOut(object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { loggedOut = true }
            override fun onError(message: String) = error(message)
        })
        TestSession.waitUntil { loggedOut }
        // Prefs.clear wipes the saved preferences, so Bob's session starts with none of Ann's.
        Prefs.clear()

        val bob = TestSession.newUser(context, "Bob")
        TestSession.newFarm(context, bob.id, "Valley Farm")
        assertTrue(TestSession.syncAll(context))
        val batches = BatchTestKit.io { BManagerDatabase.getInstance(context).batchDao().getAllBatches() }
        // Bob's sync must not bring Ann's batch into the local batches.
        assertTrue(batches.none { it.id == batch.id })
    }
}
