package com.sydarix.app.records

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.local.db.BManagerDatabase
import com.github.mikephil.charting.charts.LineChart
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.models.Weight
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.onDisk
import com.sydarix.app.waitFor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

internal val context get() = RuntimeEnvironment.getApplication()

/** The stored date (yyyy-MM-dd) of the given day of age of a flock born on dob. */
internal fun day(dob: String, age: Int): String = LocalDate.parse(dob).plusDays(age.toLong()).toString()

internal fun daysAgo(days: Int): String = LocalDate.now().minusDays(days.toLong()).toString()

/** One number from the app's database. */
internal fun number(sql: String, vararg args: Any): Double = onDisk {
    BManagerDatabase.getInstance(context).query(SimpleSQLiteQuery(sql, args)).use {
        it.moveToFirst()
        it.getDouble(0)
    }
}

/** Whether the Firestore stand-in holds the document. */
internal fun remoteHas(collection: String, id: String): Boolean {
    val task = FirebaseFirestore.getInstance().collection(collection).document(id).get()
    waitFor("firestore") { task.isComplete }
    return task.result!!.exists()
}

/** A batch of the signed-in user, saved through the batch repository. */
internal fun savedBatch(dob: String, quantity: Int, type: String = "Broilers"): Batch {
    Prefs.putString(PreferenceUtils.USER_ID, "user-1")
    val batch = Batch(dob, "Flock R", "Hatchery", quantity, 1.5, type, "1", "user-1", "farm-1")
    RepositoryUtils.getBatchRepo(context).saveBatch(batch, object : BatchDataSource.CreateBatchCallback {
        override fun onBatchCreated(batchId: String) {}
    })
    waitFor("the batch") {
        number("SELECT COUNT(*) FROM batches WHERE batchId = ?", batch.id) == 1.0 && remoteHas("batches", batch.id)
    }
    return batch
}

/** A screen to start others from, as the batch home starts the record screens. */
internal fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Builds the activity from the intent its companion start() sent from [from]. */
internal fun <T : Activity> launched(from: Activity, type: Class<T>): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
        ?: throw AssertionError("nothing was started")
    check(intent.component!!.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}


internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The laid-out row at an adapter position, scrolled to first. */
internal fun RecyclerView.row(position: Int): View {
    scrollToPosition(position)
    waitFor("row $position") { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Each series handed to a chart stand-in, by name, as (x, y) points. */
internal fun LineChart.series(): Map<String, List<Pair<Float, Float>>> =
    data!!.dataSets.associate { set -> set.label to set.entries.map { it.x to it.y } }

/**
 * Records of every kind for a batch of 200 broilers born on dob, saved through the repositories:
 * 8 dead and 20 sold; sales 100 and expenses 60; feeds 30 + 18 Kg; water 40 + 56 Ltr; two
 * weighings of 0.8 and 1.0 Kg; 150 + 180 eggs with 6 damaged.
 */
internal fun recordsOfEachKind(batch: Batch, dob: String) {
    val deaths = RepositoryUtils.getDeathRepo(context)
    listOf(Death(batch.id, day(dob, 3), 5, "Heat"), Death(batch.id, day(dob, 10), 3, "Unknown"),
        Death(batch.id, day(dob, 11), 0, "Sold").apply { sold = 20 }).forEach { deaths.saveData(it) }
    RepositoryUtils.getSalesRepo(context).saveData(Sale(batch.id, day(dob, 11), "Broilers", 5f, 20, "Market"))
    RepositoryUtils.getExpensesRepo(context).saveData(Expense(batch.id, day(dob, 1), "Feeds", "Starter", 60f))
    val feeds = RepositoryUtils.getFeedsRepo(context)
    feeds.createFeeds(Feeds(batchId = batch.id, date = day(dob, 5), quantity = 30f, feedType = "Starter", batchCount = 200))
    feeds.createFeeds(Feeds(batchId = batch.id, date = day(dob, 12), quantity = 18f, feedType = "Starter", batchCount = 195))
    val water = RepositoryUtils.getWaterRepository(context)
    water.createWater(Water(batchId = batch.id, date = day(dob, 5), quantity = 40f, batchCount = 200))
    water.createWater(Water(batchId = batch.id, date = day(dob, 12), quantity = 56f, batchCount = 195))
    val weights = RepositoryUtils.getWeightRepository(context)
    listOf(0.8f, 1.0f).forEach { weights.createWeight(Weight(batchId = batch.id, weight = it, date = day(dob, 14), batchCount = 192)) }
    val eggs = RepositoryUtils.getEggsRepo(context)
    eggs.saveData(Eggs(batch.id, day(dob, 5), 5, 0, 4, 200))
    eggs.saveData(Eggs(batch.id, day(dob, 6), 6, 0, 2, 200))
    waitFor("the records") {
        listOf("deaths" to 3, "sales" to 1, "expenses" to 1, "feeds" to 2, "water" to 2, "weights" to 2, "eggs" to 2)
            .all { (table, rows) -> number("SELECT COUNT(*) FROM $table WHERE batchId = ?", batch.id) == rows.toDouble() }
    }
}

/** Adapter position of a day of age in a record timeline: one header and seven days per week. */
internal fun timelinePosition(age: Int): Int = (age / 7) * 8 + 1 + age % 7
