/*
 * Read-only Room queries that compute per-batch statistics from the eggs, deaths, feeds, water,
 * sales, expenses and weights tables, mostly as LiveData that Room re-runs when those tables
 * change. Totals use SQL SUM or AVG, which give NULL on no rows unless wrapped in COALESCE. Daily
 * series group by the stored date string. The last group of plain-list reads returns export
 * projections synchronously, in the same shape as FarmDao's export reads.
 */
package com.sydarix.app.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.EntryItem
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.UniformityData
import com.sydarix.app.data.models.exports.DeathExport
import com.sydarix.app.data.models.exports.EggsExport
import com.sydarix.app.data.models.exports.FeedsExport
import com.sydarix.app.data.models.exports.WaterExport
import com.sydarix.app.data.models.exports.WeightExport

@Dao
interface StatisticsDao {
    /**
     * The batch's bird count and its summed deaths; a batch with no deaths has dead 0.
     */
    @Query("""
        SELECT quantity AS count,
        (SELECT COALESCE(SUM(birds), 0) FROM deaths WHERE batchId = :batchId) AS dead
        FROM batches WHERE batchId = :batchId
    """)
    /**
     * Because the outer query reads the batches row, a missing batch yields no result even if
     * deaths exist for that id.
     */
    fun batchCount(batchId: String): LiveData<BatchCount>

    /**
     * Counts days with egg entries: three rows spread over two dates give 2.
     */
    @Query("SELECT COUNT(DISTINCT date) FROM eggs WHERE batchId = :batchId")
    fun count(batchId: String): LiveData<Int>

    /**
     * Newest day first; getDailyHenDay runs the same sum oldest first.
     */
    @Query("""
        SELECT date, SUM(eggs) AS total 
        FROM eggs WHERE batchId = :batchId 
        GROUP BY date ORDER BY date DESC
    """)
    fun getDailyEggs(batchId: String): LiveData<List<EntryItem>>

    @Query("SELECT SUM(eggs) as total, SUM(damage) as damage FROM eggs WHERE batchId = :batchId")
    fun totalEggs(batchId: String): LiveData<EggCount>

    /**
     * Multiplying by 100.0 forces real arithmetic. For example, eggs 90 and 80 against
     * batch_quantity 100 each give 170 * 100.0 / 200 = 85.0. With no rows or a zero denominator
     * the result is NULL.
     */
    @Query("SELECT (SUM(eggs) * 100.0) / SUM(batch_quantity) FROM eggs WHERE batchId = :batchId")
    fun getEggsPercentage(batchId: String): LiveData<Float>

    @Query("""
        SELECT date, SUM(eggs) AS total
        FROM eggs WHERE batchId = :batchId
        GROUP BY date ORDER BY date
    """)
    fun getDailyHenDay(batchId: String): LiveData<List<EntryItem>>

    /**
     * SQL NULL when the batch has no egg rows.
     */
    @Query("SELECT SUM(sold) as total FROM eggs WHERE batchId = :batchId")
    fun soldEggs(batchId: String): LiveData<Int>

    @Query("SELECT SUM(sold) as total FROM deaths WHERE batchId = :batchId")
    fun soldBird(batchId: String): LiveData<Int>

    // Daily deaths
    @Query("""
        SELECT date, SUM(birds) AS total 
        FROM deaths WHERE batchId = :batchId 
        GROUP BY date ORDER BY date
    """)
    /**
     * Oldest day first, one row per date with that date's bird total.
     */
    fun getDailyDeaths(batchId: String): LiveData<List<EntryItem>>

    // Total Deaths / mortality
    @Query("SELECT SUM(birds) FROM deaths WHERE batchId = :batchId")
    fun mortalityRate(batchId: String): LiveData<Int>

    // Total Feeds
    @Query("SELECT COALESCE(SUM(feeds), 0.0) FROM feeds WHERE batchId = :batchId")
    fun getTotalFeeds(batchId: String): LiveData<Float>

    // Daily feeds
    @Query("""
        SELECT date, SUM(feeds) AS total 
        FROM feeds WHERE batchId = :batchId
        GROUP BY date ORDER BY date
    """)
    fun getDailyFeeds(batchId: String): LiveData<List<EntryItem>>

    // Total Water
    @Query("SELECT SUM(water) FROM water WHERE batchId = :batchId")
    fun getTotalWater(batchId: String): LiveData<Float>

    // Daily water
    @Query("""
        SELECT date, SUM(water) AS total 
        FROM water WHERE batchId = :batchId
        GROUP BY date ORDER BY date
    """)
    /**
     * Unlike getTotalFeeds, which wraps its sum in COALESCE and gives 0.0, getTotalWater returns
     * NULL for a batch with no water rows.
     */
    fun getDailyWater(batchId: String): LiveData<List<EntryItem>>

    // Total sales
    @Query("SELECT SUM(total) FROM sales WHERE batchId = :batchId")
    fun totalSales(batchId: String): LiveData<Float>

    // Daily sales
    @Query("""
        SELECT date, SUM(total) AS total 
        FROM sales WHERE batchId = :batchId
        GROUP BY date ORDER BY date
    """)
    fun geDailySales(batchId: String): LiveData<List<EntryItem>>

    // Total Expenses
    @Query("SELECT SUM(amount) FROM expenses WHERE batchId = :batchId")
    fun getTotalExpenses(batchId: String): LiveData<Float>

    // Daily Expenses
    @Query("""
        SELECT date, SUM(amount) AS total 
        FROM expenses
        WHERE batchId = :batchId GROUP BY date ORDER BY date
    """)
    fun getDailyExpenses(batchId: String): LiveData<List<EntryItem>>

    // Expenses cost
    @Query("""
        SELECT (SUM(amount) / SUM(batch_quantity)) 
        FROM expenses 
        WHERE batchId = :batchId
    """)
    /**
     * Divides summed amounts by summed batch_quantity over all of the batch's expense rows. For
     * example, amounts 300 and 200 with batch_quantity 50 each give 500 / 100 = 5. With no rows or
     * a zero sum the result is NULL.
     */
    fun getCostPerBird(batchId: String): LiveData<Float>

    // Daily weight
    @Query("""
        SELECT date, AVG(weight) AS total
        FROM weights WHERE batchId = :batchId
        GROUP BY date ORDER BY date
    """)
    /**
     * Averages per date: weights 1.2 and 1.4 on one date give 1.3 for that date.
     */
    fun getDailyWeight(batchId: String): LiveData<List<EntryItem>>

    /**
     * GROUP_CONCAT joins each date's weights into one comma-separated string, such as 1.1,1.3, in
     * no guaranteed order. The MIN and MAX columns have no alias, so their result names are the
     * expressions themselves.
     */
    @Query("""
        SELECT date, GROUP_CONCAT(weight) AS data, MIN(weight), MAX(weight) FROM weights
        WHERE batchId = :batchId GROUP BY date
    """)
    fun getWeightUniformityData(batchId: String): LiveData<List<UniformityData>>
    /**
     * SQL NULL when the batch has no weights.
     */
    @Query("SELECT AVG(weight) FROM weights WHERE batchId = :batchId")
    fun getAvgWeight(batchId: String): LiveData<Float>

    /**
     * Returns the water value of the single most recently created row, not a sum; a batch with no
     * rows makes it emit null.
     */
    @Query("SELECT water from water WHERE batchId = :batchId ORDER BY createdAt DESC LIMIT 1")
    fun getLastWaterTotal(batchId: String): LiveData<Float>

    @Query("SELECT feeds from feeds WHERE batchId = :batchId ORDER BY createdAt DESC LIMIT 1")
    fun getLastFeedsTotal(batchId: String): LiveData<Float>

    /**
     * Emits null while the batch row is absent, which the nullable type admits.
     */
    @Query("SELECT * FROM batches WHERE batchId = :batchId")
    fun getLiveBatchById(batchId: String): LiveData<Batch?>

    @Query("SELECT * FROM batches WHERE batchId = :batchId")
    fun getBatchById(batchId: String): Batch


    /**
     * This and the reads below return plain lists and block the caller; the feed export here
     * selects no type column, unlike FarmDao's.
     */
    @Query("SELECT * FROM expenses WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchExpenses(batchId: String): List<Expense>

    // Local Sales export
    @Query("SELECT * FROM sales WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchSales(batchId: String): List<Sale>

    // Local Batch Eggs export
    @Query("SELECT eggsId, batchId, date, eggs, damage, batch_quantity, createdAt FROM eggs WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchEggs(batchId: String): List<EggsExport>

    // Local Batch deaths export
    @Query("SELECT deathId, batchId, date, birds, comment, createdAt FROM deaths WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchDeaths(batchId: String): List<DeathExport>

    // Local Batch weight export
    @Query("SELECT id, batchId, date, weight, createdAt FROM weights WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchWeight(batchId: String): List<WeightExport>

    // Local Batch Feed export
    @Query("SELECT id, batchId, date, feeds, batchCount, feeds * 1000 / batchCount AS gpb, createdAt FROM feeds WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchFeeding(batchId: String): List<FeedsExport>

    // Local Batch Water export
    @Query("SELECT id, batchId, date, water, batchCount, createdAt FROM water WHERE batchId = :batchId ORDER BY date DESC")
    fun getBatchWater(batchId: String): List<WaterExport>
}
