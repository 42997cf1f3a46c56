/*
 * Declares statistics queries for a batch: each takes a batch id and returns LiveData holding a
 * single total, a daily EntryItem series or a count model. getExportData is the only exception,
 * taking an ExportConfig and reporting through callbacks, one for the result and one for an error
 * message. Unlike the other contracts, it has no View or Presenter split.
 */
package com.sydarix.app.ui

import androidx.lifecycle.LiveData
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.EntryItem
import com.sydarix.app.data.models.exports.ExportConfig
import com.sydarix.app.data.models.exports.ExportData

interface StatisticsContract {

    /**
     * A single Int total; deaths below gives the daily series.
     */
    fun mortality(batchId: String): LiveData<Int>

    fun getCount(batchId: String): LiveData<Int>

    fun totalFeeds(batchId: String): LiveData<Float>

    fun getLastFeedsTotal(batchId: String): LiveData<Float>

    fun dailyFeeding(batchId: String): LiveData<List<EntryItem>>

    fun dailyAverageWeight(batchId: String): LiveData<List<EntryItem>>

    fun averageWeight(batchId: String): LiveData<Float>

    fun dailyEggs(batchId: String): LiveData<List<EntryItem>>

    fun getEggsPercentage(batchId: String): LiveData<Float>

    fun dailyHenDay(batchId: String): LiveData<List<EntryItem>>

    /**
     * Returns a BatchCount model rather than a bare number.
     */
    fun getBatchCount(batchId: String): LiveData<BatchCount>

    fun getEggCount(batchID: String): LiveData<EggCount>

    fun getSold(batchId: String): LiveData<Int>

    fun getLastWaterTotal(batchId: String): LiveData<Float>

    fun totalWater(batchId: String): LiveData<Float>

    fun dailyWater(batchId: String): LiveData<List<EntryItem>>

    fun costPerBird(batchId: String): LiveData<Float>

    fun totalExpenses(batchId: String): LiveData<Float>

    fun dailyExpenses(batchId: String): LiveData<List<EntryItem>>

    /**
     * The Batch may be null, unlike every other result here.
     */
    fun getBatch(batchId: String): LiveData<Batch?>

    /**
     * Completes through exactly one of the two callbacks rather than LiveData.
     */
    fun getExportData(config: ExportConfig, onFinish: (data: ExportData) -> Unit, onError: (error: String) -> Unit)

    fun deaths(batchId: String): LiveData<List<EntryItem>>

    /**
     * Float total; sales below returns the matching daily series.
     */
    fun totalSales(batchId: String): LiveData<Float>

    fun sales(batchId: String): LiveData<List<EntryItem>>

}
