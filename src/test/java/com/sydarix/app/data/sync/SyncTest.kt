package com.sydarix.app.data.sync

import android.os.Looper
import com.sydarix.app.data.local.DeathLocalDataSource
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.models.Death
import com.sydarix.app.utils.executors.AppExecutors
import com.sydarix.server.ApiServer
import org.junit.After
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

    @Before
    fun startServer() {
        ApiServer.start()
    }

    @After
    fun stopServer() {
        ApiServer.stop()
    }

    private fun <T> onDisk(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun syncAllPushesNewRowsAndMarksThemSynced() {
        val context = RuntimeEnvironment.getApplication()
        val dao = BManagerDatabase.getInstance(context).deathDao()
        val death = Death("batch-1", "2024-03-01", 3, "cold")
        DeathLocalDataSource.getInstance(AppExecutors(), dao).saveData(death)
        waitFor { onDisk { dao.getDeath("batch-1") }.isNotEmpty() }

        var result: Boolean? = null
        Sync.getInstance().setListener(object : SyncListener {
            override fun onSuccess() { result = true }
            override fun onFail() { result = false }
        }).syncAll(context)
        waitFor { result != null }

        assertEquals(true, result)
        val synced = onDisk { dao.getDeathById(death.id) }
        assertTrue(synced.serverId > 0)
        assertEquals(3, synced.count)
        assertTrue(onDisk { dao.getNew() }.isEmpty())
    }
}
