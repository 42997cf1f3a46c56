/*
 * Takes one batch and one death record through the repositories from RepositoryUtils: save, read,
 * update and delete, checking Room after each step and Firestore after saves and deletes.
 * Callbacks are posted to the main looper, so waitUntil idles that looper while polling. Room
 * reads go through io on a thread of the test's own, and the death steps need the saved batch's
 * id.
 */
package com.sydarix.app.data

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.server.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * A batch and a death record go through RepositoryUtils' repositories into Room and the
 * Firestore stand-in: saved, read back, updated and deleted.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryUtilsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val db = BManagerDatabase.getInstance(context)
    /**
     * A single thread for the test's Room reads, kept apart from the main looper that waitUntil
     * drives.
     */
    private val disk = Executors.newSingleThreadExecutor()

    @Before
    fun startServer() {
        // Runs before each test; this class does not call TestSession.reset as the others do.
        ApiServer.start()
    }

    @Test
    fun batchAndDeathAreSavedReadUpdatedAndDeleted() {
        val batches = RepositoryUtils.getBatchRepo(context)
        val batch = Batch("2024-03-01", "Flock A", "Hatchery", 500, 1.5, "Broilers", "1", "user-1", "farm-1")
        var created: String? = null
        batches.saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {
                created = batchId
            }
        })
        // Both the callback with the batch's id and the row in Room are awaited, since either can
        // come first.
        waitUntil { created == batch.id && stored(batch.id) != null }
        assertTrue(remoteExists("batches", batch.id))

        var loaded: Batch? = null
        batches.getBatch(batch.id, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                loaded = batch
            }

            override fun onDataNotAvailable() {}
        })
        waitUntil { loaded != null }
        assertEquals("Flock A", loaded!!.name)

        // The loaded object is edited and handed back, so the update keeps its id and other
        // fields.
        loaded!!.name = "Flock B"
        batches.updateBatch(loaded!!)
        waitUntil { stored(batch.id)?.name == "Flock B" }

        val deaths = RepositoryUtils.getDeathRepo(context)
        val death = Death(batch.id, "2024-03-02", 3, "Heat")
        deaths.saveData(death)
        waitUntil { storedDeath(death.id) != null }
        assertTrue(remoteExists("deaths", death.id))

        var listed: List<Death>? = null
        deaths.getAll(batch.id, object : BaseDataSource.DataLoadCallback<Death> {
            override fun onDataLoaded(data: List<Death>) {
                listed = data
            }

            override fun onEmptyData() {}
            override fun onError(message: String) {}
        })
        waitUntil { listed != null }
        // Only the one death of count 3 is expected for this batch.
        assertEquals(listOf(3), listed!!.map { it.count })

        // The full constructor reuses the id and serverId, so the update replaces the stored row
        // and changes only the count, from 3 to 5.
        val updated = Death(death.id, batch.id, death.date, 5, "Heat", death.serverId, "normal", 0)
        deaths.updateData(updated)
        waitUntil { storedDeath(death.id)?.count == 5 }
        // Read through the app's disk thread: the death listener rewrites the batch's rows there
        // (delete, then insert), which a read on the test's own thread could land between.
        var mortality: Int? = null
        deaths.getMortalityRate(batch.id, object : DeathDataSource.OnMortalityRate {
            override fun onMortalityLoaded(rate: Int) {
                mortality = rate
            }
        })
        waitUntil { mortality != null }
        // With one death record of count 5, the rate is expected to be 5.
        assertEquals(5, mortality)

        // The delete must clear both the Room row and the Firestore document, each awaited in
        // turn.
        deaths.deleteDataItem(updated, batch.id)
        waitUntil { storedDeath(death.id) == null }
        waitUntil { !remoteExists("deaths", death.id) }

        batches.deleteBatch(batch.id)
        waitUntil { stored(batch.id) == null }
        waitUntil { !remoteExists("batches", batch.id) }
        assertFalse(remoteExists("batches", batch.id))
        assertNull(stored(batch.id))
    }

    /**
     * Polls the main looper until the Firestore read finishes, then reports whether the document
     * exists.
     */
    private fun remoteExists(collection: String, id: String): Boolean {
        val task = FirebaseFirestore.getInstance().collection(collection).document(id).get()
        waitUntil { task.isComplete }
        return task.result!!.exists()
    }

    private fun stored(id: String): Batch? = io { db.batchDao().getBatchById(id) }

    private fun storedDeath(id: String): Death? = io { db.deathDao().getDeathById(id) }

    /** Room refuses the main thread, which is the test's thread here. */
    private fun <T> io(block: () -> T): T = disk.submit(Callable { block() }).get()

    /** Runs the main looper until the condition holds; disk work runs on its own thread. */
    private fun waitUntil(condition: () -> Boolean) {
        // A five second deadline from the first call.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs whatever is queued on the main looper, where the repositories' callbacks land,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Past the deadline, check throws an IllegalStateException with "timed out", failing
            // the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives the disk and network threads time between polls.
            Thread.sleep(10)
        }
    }
}
