package com.sydarix.app.activities.batch

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.User
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.farm.FarmListFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * What the batch screens' tests add to [TestSession]: batches and members saved through the app's
 * repository, reading them back from Room, and the rows of a list.
 */
object BatchTestKit {

    val context: Context get() = RuntimeEnvironment.getApplication()
    private val disk = Executors.newSingleThreadExecutor()

    /** Logs an account made earlier in again, as the login screen does. */
    fun login(user: User) {
        var done = false
        RepositoryUtils.getUserRepo(context).login(user.email, TestSession.PASSWORD, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) { done = true }
            override fun onError(message: String) = error(message)
        })
        TestSession.waitUntil { done }
    }

    fun saveBatch(name: String, ownerId: String, farmId: String, status: String = "normal"): Batch {
        val batch = Batch("2024-03-01", name, "Hatchery", 500, 1.5, "Broilers", "1", ownerId, farmId)
        batch.status = status
        var created = false
        RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {
                created = true
            }
        })
        TestSession.waitUntil { created && stored(batch.id) != null }
        return batch
    }

    fun addMember(batch: Batch, user: User, role: String) {
        var added = false
        RepositoryUtils.getBatchRepo(context).addUser(
            BatchUser(UUID.randomUUID().toString(), batch.id, user.id, user.name, role, user.email, batch.userId!!, "2024-03-01"),
            object : BaseDataSource.DataItemCallback<String> {
                override fun onDataItemLoaded(data: String) { added = true }
                override fun onDataItemNotAvailable() {}
                override fun onError(message: String) = error(message)
            })
        TestSession.waitUntil { added }
    }

    fun stored(id: String): Batch? = io { BManagerDatabase.getInstance(context).batchDao().getBatchById(id) }

    fun storedUsers(batchId: String): List<BatchUser> =
        io { BManagerDatabase.getInstance(context).batchDao().getBatchUsers(batchId) }

    /** Room refuses the main thread, which is the test's thread here. */
    fun <T> io(block: () -> T): T = disk.submit(Callable { block() }).get()

    fun latestDialog(): androidx.appcompat.app.AlertDialog =
        ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /** The rows of the farm list dialog that the home menu's Farms entry opens, once it shows. */
    fun farmList(home: BatchListActivity) =
        (home.supportFragmentManager.findFragmentByTag("farms") as FarmListFragment?)?.view?.findViewById<ViewGroup>(R.id.farm_list)

    /** Lays the list out at a phone's size, so that its rows exist, and returns them. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }
}
