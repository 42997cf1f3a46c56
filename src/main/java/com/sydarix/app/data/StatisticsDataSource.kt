/*
 * Serves a batch's statistics from StatisticsDao. Each single-figure and daily-series query is
 * exposed as a LiveData taken straight from the DAO, and getStatistics gathers them all into one
 * Statistics object whose fields the caller observes. getExportData instead reads the batch's raw
 * records off the main thread with Anko's doAsync and hands the assembled ExportData back on the
 * UI thread.
 */
package com.sydarix.app.data

import androidx.lifecycle.LiveData
import com.sydarix.app.data.local.dao.StatisticsDao
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.EntryItem
import com.sydarix.app.data.models.Statistics
import com.sydarix.app.data.models.exports.ExportConfig
import com.sydarix.app.data.models.exports.ExportData
import com.sydarix.app.ui.StatisticsContract
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Keeps no state other than the DAO, so every result reflects what the DAO returns when a query
 * runs or is observed.
 */
class StatisticsDataSource(val statisticsDao: StatisticsDao) : StatisticsContract{


    /**
     * Fills the Statistics object by calling each accessor below with the same batch id. Those
     * accessors return LiveData, so the caller reads values by observing the fields rather than
     * from this method's return.
     */
    fun getStatistics(batchId: String): Statistics{
        val statistics: Statistics = Statistics()

        statistics.batch = getBatch(batchId)
        statistics.count = getCount(batchId)
        statistics.totalSales = totalSales(batchId)
        statistics.totalExpenditure = totalExpenses(batchId)
        statistics.mortality = mortality(batchId)
        statistics.eggCount = getEggCount(batchId)
        statistics.sales = sales(batchId)
        statistics.expenses = dailyExpenses(batchId)
        statistics.deaths = deaths(batchId)
        statistics.eggs = dailyEggs(batchId)
        statistics.henDay = dailyHenDay(batchId)
        statistics.sold = getSold(batchId)
        statistics.totalFeeds = totalFeeds(batchId)
        statistics.totalWater = totalWater(batchId)
        statistics.water = dailyWater(batchId)
        statistics.feeding = dailyFeeding(batchId)
        statistics.weight = dailyAverageWeight(batchId)
        statistics.batchCount = getBatchCount(batchId)
        statistics.avgWeight = averageWeight(batchId)
        statistics.costPerBird = costPerBird(batchId)
        statistics.lastFeedsTotal = getLastFeedsTotal(batchId)
        statistics.lastWaterTotal = getLastWaterTotal(batchId)
        statistics.eggsPercentage = getEggsPercentage(batchId)
        // Weight uniformity comes from the DAO directly and has no accessor method of its own in
        // this class.
        statistics.weightUniformityData = statisticsDao.getWeightUniformityData(batchId)
        return statistics
    }

    /**
     * The batch may be absent, so observers must handle a null value.
     */
    override fun getBatch(batchId: String): LiveData<Batch?>{
        return statisticsDao.getLiveBatchById(batchId)
    }

    override fun getCount(batchId: String): LiveData<Int>{
        return statisticsDao.count(batchId)
    }

    /**
     * Each accessor below only passes the batch id to one DAO method. The names do not always
     * match, for example mortality calls mortalityRate and sales calls geDailySales.
     */
    override fun getBatchCount(batchId: String): LiveData<BatchCount>{
        return statisticsDao.batchCount(batchId)
    }

    override fun getSold(batchId: String): LiveData<Int>{
        return statisticsDao.soldBird(batchId)
    }

    override fun mortality(batchId: String): LiveData<Int>{
        return statisticsDao.mortalityRate(batchId)
    }

    override fun totalSales(batchId: String): LiveData<Float>{
        return statisticsDao.totalSales(batchId)
    }

    override fun totalExpenses(batchId: String): LiveData<Float>{
        return statisticsDao.getTotalExpenses(batchId)

    }

    override fun totalFeeds(batchId: String): LiveData<Float>{
        return statisticsDao.getTotalFeeds(batchId)
    }

    override fun totalWater(batchId: String): LiveData<Float>{
        return statisticsDao.getTotalWater(batchId)
    }

    /**
     * The parameter is spelled batchID here and in dailyExpenses, but it is the same batch id used
     * elsewhere.
     */
    override fun getEggCount(batchID: String): LiveData<EggCount>{
        return statisticsDao.totalEggs(batchID)
    }

    override fun sales(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.geDailySales(batchId)
    }

    override fun deaths(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyDeaths(batchId)
    }

    override fun dailyExpenses(batchID: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyExpenses(batchID)
    }

    override fun dailyEggs(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyEggs(batchId)
    }

    override fun dailyHenDay(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyHenDay(batchId)
    }

    override fun dailyFeeding(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyFeeds(batchId)
    }

    override fun dailyWater(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyWater(batchId)
    }

    override fun dailyAverageWeight(batchId: String): LiveData<List<EntryItem>>{
        return statisticsDao.getDailyWeight(batchId)
    }

    override fun averageWeight(batchId: String): LiveData<Float>{
        return statisticsDao.getAvgWeight(batchId)
    }

    override fun costPerBird(batchId: String): LiveData<Float> {
        return statisticsDao.getCostPerBird(batchId)
    }

    override fun getLastFeedsTotal(batchId: String): LiveData<Float>{
        return statisticsDao.getLastFeedsTotal(batchId)
    }

    override fun getLastWaterTotal(batchId: String): LiveData<Float>{
        return statisticsDao.getLastWaterTotal(batchId)
    }

    override fun getEggsPercentage(batchId: String): LiveData<Float>{
        return statisticsDao.getEggsPercentage(batchId)
    }

    /**
     * Loads the batch and each of its record lists for config.batchId, builds ExportData from them
     * and passes it to onFinish.
     */
    override fun getExportData(config: ExportConfig, onFinish: (ExportData) -> Unit, onError: (String) -> Unit) {
        // doAsync runs the eight DAO reads on a background thread so that blocking queries stay
        // off the main thread. The reads run one after another in this order.
        doAsync {
            val batch = statisticsDao.getBatchById(config.batchId)
            val deaths = statisticsDao.getBatchDeaths(config.batchId)
            val expenses = statisticsDao.getBatchExpenses(config.batchId)
            val feeds = statisticsDao.getBatchFeeding(config.batchId)
            val sales = statisticsDao.getBatchSales(config.batchId)
            val water = statisticsDao.getBatchWater(config.batchId)
            val weight = statisticsDao.getBatchWeight(config.batchId)
            val eggs = statisticsDao.getBatchEggs(config.batchId)

            // uiThread posts the result back to the main thread, so onFinish runs there and may
            // update views.
            uiThread {
                // The constructor arguments are positional and follow a different order from the
                // reads above, so any change here must keep each value in its own slot.
                val data = ExportData(deaths, feeds, weight, water, expenses, sales, eggs, batch)
                onFinish(data)
            }
        }
    }
}
