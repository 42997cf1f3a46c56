/*
 * Holds the figures and chart series for one batch selected by id, all as LiveData. setBatchId
 * feeds a switchMap that loads the Batch. A map over that batch copies its start date, closing
 * date, quantity and type into private fields, posts the day and week timelines, and fetches the
 * Statistics record. Every total, list and series is derived from that Statistics record, and
 * TransformationX combines several sources at once. The private helpers read the copied fields
 * rather than taking them as arguments, so their output follows whichever batch was mapped last.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.sydarix.app.data.StatisticsDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.models.EggCount
import com.sydarix.app.data.models.EntryItem
import com.sydarix.app.data.models.Statistics
import com.sydarix.app.data.models.UniformityData
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.Standards
import com.sydarix.app.utils.TransformationX

class BatchViewModel(private val statisticsDataSource: StatisticsDataSource) : ViewModel() {
    private val batchId = MutableLiveData<String>()
    /**
     * These four fields are written only inside the stats mapping. Until then the helpers use an
     * empty start date, today as the closing date and "Layers" as the type.
     */
    private var dob: String = ""
    private var closingDate: String = DateUtils.today()
    private var doc: Int = 0
    private var batchType: String = "Layers"

    val days: MutableLiveData<List<Int>> = MutableLiveData()
    val weeks: MutableLiveData<List<Int>> = MutableLiveData()

    /**
     * The view switches to weeks once the daily timeline has more than 45 entries, so 45 days
     * gives false and 46 gives true.
     */
    val isWeek: LiveData<Boolean> = Transformations.map(days) { it.size > 45 }
    /**
     * days is posted from the stats mapping after batchType is assigned, so this check sees the
     * same batch's type. For example, 140 days for a non-Broilers batch gives true.
     */
    val isLaying: LiveData<Boolean> = Transformations.map(days) {
        (it.size >= 140) and (batchType != "Broilers")
    }

    fun setBatchId(id: String) {
        // postValue can be called from any thread, but the new id reaches observers later rather
        // than at once.
        batchId.postValue(id)
    }

    /**
     * switchMap drops the source for the previous id, so only the current batch's updates come
     * through.
     */
    val batch: LiveData<Batch> = Transformations.switchMap(batchId) {
        statisticsDataSource.getBatch(it)
    }

    /**
     * LiveData mapping runs only while something downstream is observed, so the fields and
     * timelines are filled only once the UI observes a stats-derived value. A null batch still
     * requests statistics, using the id "0".
     */
    private val stats: LiveData<Statistics> = Transformations.map(batch) {
        if (it != null) {
            dob = it.date!!
            closingDate = it.closeDate ?: DateUtils.today()
            doc = it.quantity
            batchType = it.type
            days.postValue(DateUtils.getDailyTimeline(dob, closingDate, it.type))
            weeks.postValue(DateUtils.getWeeklyTimeline(dob, closingDate, it.type))
        }
        statisticsDataSource.getStatistics(it?.id ?: "0")
    }

    private val ageToday: LiveData<Int?> =
        Transformations.map(batch) { it?.let { DateUtils.ageDaysFromDate(it.date!!) } }
    val batchCount: LiveData<BatchCount> = Transformations.switchMap(stats) { it?.batchCount }
    @Deprecated("Use batchCount instead")
    val count: LiveData<Int> = Transformations.map(batchCount) { it?.remaining }
    val sold: LiveData<Int> = Transformations.switchMap(stats) { it?.sold }
    /**
     * Nulls count as 0, so 500 remaining and 120 sold gives 380, and no sales data gives the full
     * remaining count.
     */
    val remainingAfterSale: TransformationX<Int> = TransformationX(arrayOf(batchCount, sold)) {
        ((it[0] as BatchCount?)?.remaining ?: 0) - (it[1] as Int? ?: 0)
    }
    val totalExpenditure: LiveData<Float> = Transformations.switchMap(stats) { it?.totalExpenditure }
    val totalSales: LiveData<Float> = Transformations.switchMap(stats) { it?.totalSales }
    val costPerBird: LiveData<Float> = Transformations.switchMap(stats) { it?.costPerBird }
    val totalFeeds: LiveData<Float> = Transformations.switchMap(stats) { it?.totalFeeds }
    val totalWater: LiveData<Float> = Transformations.switchMap(stats) { it?.totalWater }
    /**
     * Divides by the remaining birds, in gm (or ml) per bird, and gives 0 when there are none.
     */
    val aveTotalFeeds: TransformationX<Float> = TransformationX(arrayOf(totalFeeds, count)) {
        val total = it[0] as Float? ?: 0F
        val birds = it[1] as Int? ?: 0
        if (birds > 0) total * 1000 / birds else 0F
    }
    /**
     * This uses the same per-bird formula as aveTotalFeeds. For example, a total of 50 over 1000
     * birds gives 50 × 1000 / 1000 = 50.
     */
    val aveTotalWater: TransformationX<Float> = TransformationX(arrayOf(totalWater, count)) {
        val total = it[0] as Float? ?: 0F
        val birds = it[1] as Int? ?: 0
        if (birds > 0) total * 1000 / birds else 0F
    }
    val eggCount: LiveData<EggCount> = Transformations.switchMap(stats) { it.eggCount }
    val sales: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.sales }
    val expenses: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.expenses }
    private val eggs: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.eggs }
    private val henDay: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.henDay }
    private val deaths: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.deaths }
    private val feeding: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.feeding }
    private val water: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { it.water }
    /**
     * Weights are stored in Kg and shown in gm, as are avgWeight and the targets they are drawn with.
     */
    private val weight: LiveData<List<EntryItem>?> = Transformations.switchMap(stats) { stats ->
        Transformations.map(stats.weight) { list -> list?.map { EntryItem(it.x, it.y * 1000) } }
    }
    /**
     * This converts kilograms to grams. A null weight stays null, so avgDailyGain and
     * feedConversion treat it as missing.
     */
    val avgWeight: LiveData<Float?> = Transformations.switchMap(stats) { Transformations.map(it.avgWeight) { kg -> kg?.times(1000) } }
    /**
     * Weight divided by age in days, e.g. 1400 gm at 35 days gives 40. Age 0 or a missing value
     * gives 0.
     */
    val avgDailyGain: TransformationX<Float?> =
        TransformationX(arrayOf(ageToday, avgWeight)) {
            val age = it[0] as Int?
            val currentWeight = it[1] as Float?
            if (age != null && currentWeight != null && age > 0) currentWeight / age else 0F
        }
    val waterConsumption: LiveData<Float> = Transformations.switchMap(stats) { it.lastWaterTotal }

    /**
     * Feed per unit of live weight, e.g. 3000 kg feed / (2000 gm weight / 1000 × 1000 birds) = 1.5.
     * Gives 0 when weight or bird count is not positive.
     */
    val feedConversion: TransformationX<Float> =
        TransformationX(arrayOf(totalFeeds, avgWeight, batchCount)) {
            val feeds = it[0] as Float? ?: 0F
            val currentWeight = it[1] as Float? ?: 0F
            val birds = (it[2] as BatchCount?)?.remaining ?: 0
            if (currentWeight > 0 && birds > 0) feeds / (currentWeight / 1000 * birds) else 0F
        }
    private val bodyWeightUniformityData: LiveData<List<UniformityData>?> =
        Transformations.switchMap(stats) { it.weightUniformityData }
    /**
     * Only the first UniformityData record is used, and its data string is split on commas into
     * numbers.
     */
    val weightUniformity: TransformationX<Double?> =
        TransformationX(arrayOf(bodyWeightUniformityData)) { getUniformity(it[0] as List<UniformityData>) }
    val feedsConsumption: LiveData<Float> = Transformations.switchMap(stats) { it.lastFeedsTotal }
    val eggsPercentage: LiveData<Float> = Transformations.switchMap(stats) { it.eggsPercentage }

    /**
     * Each daily series maps every timeline day to a value. Days with no entry get 0 instead of
     * being left out.
     */
    val dailyDeaths: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(deaths)) { getDailyValues(it[0] as List<EntryItem>) }
    val dailyFeeds: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(feeding)) { getDailyValues(it[0] as List<EntryItem>) }
    /**
     * The target is looked up per timeline day, using the batchType held when the days list is
     * mapped.
     */
    val dailyFeedsTarget: LiveData<Map<Int, Float>> = Transformations.map(days) {
        val map: HashMap<Int, Float> = hashMapOf()
        it.forEach {
            map[it] = Standards.getDailyFeedsTarget(it, batchType)
        }
        map
    }
    val dailyWater: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(water)) { getDailyValues(it[0] as List<EntryItem>) }
    val dailyWeight: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(weight)) { getDailyValues(it[0] as List<EntryItem>) }
    val dailyWeightTarget: LiveData<Map<Int, Float>> = Transformations.map(days) {
        val map: HashMap<Int, Float> = hashMapOf()
        it.forEach {
            map[it] = Standards.getDailyWeightTarget(it, batchType)
        }
        map
    }
    val dailyEggs: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(eggs)) { getDailyValues(it[0] as List<EntryItem>) }
    val dailyHenDay: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(henDay)) { getDailyValues(it[0] as List<EntryItem>) }

    /**
     * These running totals depend on getCumulativeValues adding entries in map iteration order.
     */
    val dailyCumDeaths: LiveData<Map<Int, Float>> = Transformations.map(dailyDeaths) { getCumulativeValues(it) }
    val dailyWeightGain: LiveData<Map<Int, Float>> = Transformations.map(dailyWeight) { getWeightGain(it) }
    val dailyCumFeeds: LiveData<Map<Int, Float>> = Transformations.map(dailyFeeds) { getCumulativeValues(it) }
    val dailyCumEggs: LiveData<Map<Int, Float>> = Transformations.map(dailyEggs) { getCumulativeValues(it) }
    val dailyCumWater: LiveData<Map<Int, Float>> = Transformations.map(dailyWater) { getCumulativeValues(it) }

    val weeklyFeeds: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(feeding)) { getWeeklyAverageValues(it[0] as List<EntryItem>) }
    val weeklyWater: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(water)) { getWeeklyAverageValues(it[0] as List<EntryItem>) }
    val weeklyWeight: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(weight)) { getWeeklyWeight(it[0] as List<EntryItem>) }
    val weeklyDeaths: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(deaths)) { getWeeklyTotalValues(it[0] as List<EntryItem>) }
    val weeklyEggs: TransformationX<Map<Int, Float>> =
        TransformationX(arrayOf(eggs)) { getWeeklyTotalValues(it[0] as List<EntryItem>) }

    val cumWeeklyFeeds: LiveData<Map<Int, Float>> = Transformations.map(weeklyFeeds) { getCumulativeValues(it) }
    val cumWeeklyWater: LiveData<Map<Int, Float>> = Transformations.map(weeklyWater) { getCumulativeValues(it) }
    val weeklyWeightGain: LiveData<Map<Int, Float>> = Transformations.map(weeklyWeight) { getWeightGain(it) }


    /**
     * For each day, the whole list is scanned for entries whose age in days matches. Only the
     * first match counts, so entries of 5 and then 7 on day 3 give 5.
     */
    private fun getDailyValues(data: List<EntryItem>): Map<Int, Float> {
        val map: HashMap<Int, Float> = hashMapOf()
        DateUtils.getDailyTimeline(dob, closingDate, batchType).forEach { day ->
            val entries = data.filter { DateUtils.ageDaysFromDate(dob, it.x) == day }
            map +=
                day to (if (entries.isEmpty()) 0F else entries[0].y)
        }
        return map
    }

    /**
     * This gives the mean of a week's entries, for example 10, 20 and 30 give 20. The sum > 0 test
     * makes an empty week give 0 instead of 0/0.
     */
    private fun getWeeklyAverageValues(data: List<EntryItem>): Map<Int, Float> {
        val map: HashMap<Int, Float> = hashMapOf()
        DateUtils.getWeeklyTimeline(dob, closingDate, batchType).forEach { week ->
            var sum = 0F
            var counter = 0
            data.filter {
                DateUtils.ageWeeksFromDate(dob, it.x) == week
            }.forEach {
                sum += it.y
                counter++
            }
            map += week to (if (sum > 0) sum / counter else 0F)
        }
        return map
    }

    /**
     * This gives the plain sum per week, for example three deaths of 2 each give 6. An empty week
     * gives 0.
     */
    private fun getWeeklyTotalValues(data: List<EntryItem>): Map<Int, Float> {
        val map: HashMap<Int, Float> = hashMapOf()
        DateUtils.getWeeklyTimeline(dob, closingDate, batchType).forEach { week ->
            var sum = 0F
            data.filter {
                DateUtils.ageWeeksFromDate(dob, it.x) == week
            }.forEach {
                sum += it.y
            }
            map += week to sum
        }
        return map
    }

    /**
     * Each value has all earlier values in iteration order added to it. For example, 2, 3 and 5
     * become 2, 5 and 10.
     */
    private fun getCumulativeValues(data: Map<Int, Float>): Map<Int, Float> {
        val map: HashMap<Int, Float> = hashMapOf()
        var cum = 0F
        data.forEach {
            map += it.key to it.value + cum
            cum += it.value
        }
        return map
    }

    /**
     * Each value becomes the difference from the one before it, and the first is measured from 0.
     * For example, 100, 180 and 250 give 100, 80 and 70. A 0 for a day with no weighing shows up
     * as a negative gain, and the next value then counts in full.
     */
    private fun getWeightGain(weightData: Map<Int, Float>): Map<Int, Float> {
        val map: HashMap<Int, Float> = hashMapOf()
        var prev = 0F
        weightData.forEach {
            map += it.key to it.value - prev
            prev = it.value
        }
        return map
    }

    /**
     * The last matching entry of the week in list order wins, so a week weighed at 400 and then
     * 450 reports 450.
     */
    private fun getWeeklyWeight(data: List<EntryItem>): Map<Int, Float> {
        val map: HashMap<Int, Float> = hashMapOf()
        DateUtils.getWeeklyTimeline(dob, closingDate, batchType).forEach { week ->
            val entries = data.filter {
                DateUtils.ageWeeksFromDate(dob, it.x) == week
            }
            map[week] = if (entries.isNotEmpty()) entries[entries.size - 1].y else 0f
        }
        return map
    }

    private fun getUniformity(uniformityData: List<UniformityData>): Double {
        var result = 0.0

        if (uniformityData.isNotEmpty()) {
            val input: List<Double> = (if (uniformityData.isNotEmpty()) uniformityData[0].data else "").split(",")
                .map {it.toDouble()}
            if (input.isNotEmpty()) {
                result = calculateUniformity(input)
            }
        }
        return result
    }

    /**
     * Uniformity is 100 × (1 − standard deviation / mean), where the deviation uses the population
     * formula that divides by n. For example, 90, 100 and 110 have a mean of 100, a variance of
     * 200/3 ≈ 66.7 and a deviation of about 8.165. That gives a coefficient of variation of about
     * 0.0816 and a uniformity of about 91.8.
     */
    private fun calculateUniformity(numArray: List<Double>): Double {
        //Sum data
        var sum = 0.0
        var sd = 0.0
        for (i in numArray) {
            sum += i
        }
        //calculate mean
        val mean = sum / numArray.size
        for (i in numArray) {
            sd += Math.pow(i - mean, 2.0)
        }
        //Calculate standard deviation
        val standardDeviation = Math.sqrt(sd / numArray.size)
        //CV
        val coefficientOfVariation = standardDeviation / mean
        //Uniformity
        return (1 - coefficientOfVariation) * 100
    }


}
