/*
 * Seeds one batch with one record of each kind straight through the Room DAOs. It then drives
 * ExportActivity from the intent that ExportActivity.starts leaves on a bare host, presses export
 * and waits for the pager's second page. The written workbook is read back with jxl and checked
 * cell by cell through Sheet.at, which finds a column by its caption in row 0 and a row by batch
 * day. Last, the open and share buttons are checked to send intents wrapping the same content URI,
 * which the provider resolves to the file's name and size.
 */
package com.sydarix.app.money

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.sydarix.app.R
import com.sydarix.app.activities.farm.ExportActivity
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.models.Weight
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.onDisk
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.waitFor
import jxl.Sheet
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.util.UUID

/**
 * A laying batch with deaths, eggs, feeds, water, weights, an expense and a sale is exported from
 * ExportActivity (started directly, past the subscription check): the .xls sheets hold the
 * records, the complete page opens the file and shares it through the FileProvider.
 */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun batchRecordsAreExportedOpenedAndShared() {
        val farmId = "farm-" + UUID.randomUUID()
        PreferenceUtils.setFarmId(farmId)
        // The batch hatched 170 days ago, so every record day used below, up to day 151, is
        // already in the past.
        val dob = LocalDate.now().minusDays(170).toString()
        val batch = Batch(dob, "Flock X", "Hatchery", 500, 1.5, "Layers", "1", "user-1", farmId)
        // Turns a batch age in days into the date string the records store, so day(3) is three
        // days after dob.
        fun day(d: Int) = DateUtils.rawDateFromAgeDays(dob, d)
        val db = BManagerDatabase.getInstance(context)
        saveBatch(context, batch)
        // The inserts run inside onDisk before the screen opens, so the export finds them already
        // stored.
        onDisk {
            db.deathDao().insertDeath(Death(batch.id, day(3), 4, "Heat"))
            db.eggsDao().insertEggs(Eggs(batchId = batch.id, date = day(150), eggs = 420, damage = 6, count = 490))
            db.feedsDao().insert(Feeds(batchId = batch.id, date = day(10), quantity = 25f, batchCount = 500))
            db.waterDao().insert(Water(batchId = batch.id, date = day(10), quantity = 40f, batchCount = 500))
            db.weightDao().insert(Weight(batchId = batch.id, weight = 350f, date = day(14), batchCount = 1))
            db.expenseDao().insertExpense(Expense(batchId = batch.id, date = day(2), category = "Feeds", description = "Chick mash", amount = 1200f))
            db.salesDao().insertSale(Sale(batchId = batch.id, date = day(151), item = "Eggs", rate = 300f, quantity = 14))
        }
        // The export file goes under external storage, so the write permission is granted up
        // front.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Started as ExportFragment starts it for a subscribed user.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ExportActivity.starts(host, batch.id)
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(ExportActivity::class.java, intent).setup().get()
        // The screen fills the batch picker from the batch id in the intent. The batch name shown
        // there is also the exported file's name.
        waitFor("the batch to be picked") {
            activity.findViewById<TextView>(R.id.select_batch_input)?.text?.toString() == "Flock X"
        }
        activity.findViewById<Button>(R.id.export_button).performClick()
        waitFor("the complete page") {
            activity.findViewById<ViewPager2>(R.id.export_view_pager).currentItem == 1 &&
                activity.findViewById<Button>(R.id.export_finish_button) != null
        }

        // The workbook is expected under external storage at "Batch Manager/<batch name>.xls".
        val file = File(Environment.getExternalStorageDirectory(), "Batch Manager/Flock X.xls")
        assertTrue(file.exists())
        val book = Workbook.getWorkbook(file)
        assertEquals(listOf("Laying", "Rearing", "Expenses", "Sales"), book.sheetNames.toList())
        val rearing = book.getSheet("Rearing")
        // The mortality of 4 on day 3 sits on row 3 + 2 = 5, under the Mortality caption.
        assertEquals("4", rearing.at("Mortality", 3))
        assertEquals("25", rearing.at("Feeds", 10))
        // The column after Feeds holds "50" for the same day's record of 25 with 500 birds.
        assertEquals("50", rearing.at("Feeds", 10, 1))
        assertEquals("40", rearing.at("Water", 10))
        assertEquals("350", rearing.at("Body Weight", 14))
        val laying = book.getSheet("Laying")
        // The laying sheet starts at day 140, so day 150's eggs sit on row 150 - 140 + 2 = 12. The
        // damaged count of 6 is one column to the right.
        assertEquals("420", laying.at("Eggs", 150, firstDay = 140))
        assertEquals("6", laying.at("Eggs", 150, 1, firstDay = 140))
        assertEquals("Chick mash", book.getSheet("Expenses").getCell(2, 1).contents)
        assertEquals("Eggs", book.getSheet("Sales").getCell(1, 1).contents)
        // The sale total is rate times quantity, 300 × 14 = 4200, read from column 4 of the first
        // data row.
        assertEquals("4200", book.getSheet("Sales").getCell(4, 1).contents)
        book.close()

        // The complete page opens the file, and shares it, through the FileProvider.
        activity.findViewById<Button>(R.id.export_finish_button).performClick()
        // Each button sends an intent that carries the real one in EXTRA_INTENT, so that inner
        // intent is unpacked before its action and type are checked.
        val open = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/vnd.ms-excel", open.type)
        activity.findViewById<Button>(R.id.export_share_button).performClick()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Open and share both use the same content URI under the app's FileProvider authority.
        assertEquals(open.data, uri)
        assertEquals("content", uri.scheme)
        assertEquals("com.sydarix.app.provider", uri.authority)
        // Querying the URI through the ContentResolver shows that the provider serves the exported
        // file: its display name and byte size must match the file on disk.
        context.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Flock X.xls", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    /** The cell under a caption of row 0 (plus [offset] columns) on the row of batch day [day]. */
    private fun Sheet.at(caption: String, day: Int, offset: Int = 0, firstDay: Int = 0): String =
        getCell(findCell(caption).column + offset, day - firstDay + 2).contents
}
