/*
 * Holds the state for a water-record screen tied to one batch. Setting a batch id loads that
 * batch's water list and works out the current user's role, while the water id and date drive a
 * single-item view and whether the form is open. The list passes through one repository resource
 * into data, error and loading streams, and the data is grouped by age in days from a stored date
 * of birth. Because grouping reads that date when the map recomputes, setDateOfBirth should run
 * before the list arrives.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.WaterRepository
import com.sydarix.app.utils.DateUtils

class WaterViewModel(
    private val waterRepository: WaterRepository,
    val batchRepo: BatchRepository

) : ViewModel() {

    val waterId = MutableLiveData<String>()
    val batchId = MutableLiveData<String>()
    val mDate = MutableLiveData<String>()
    val userRole = MutableLiveData<String>()
    val gotTo = MutableLiveData<String>()
    /**
     * Defaults to today and is read on each regrouping, so a later change affects only the next
     * time the list changes.
     */
    private var mDateOfBirth = DateUtils.today()

    /**
     * Posting the id starts the list load through waterResource, and getUser resolves the role at
     * the same time.
     */
    fun setBatchId(id: String) {
        batchId.postValue(id)
        getUser(id)
    }

    fun setWaterId(id: String?) {
        waterId.postValue(id)
    }

    fun setDate(date: String?) {
        mDate.postValue(date)
    }

    fun save(water: Water) {
        // Chooses create or update by whether a water id is set; setWaterId posts, so right after
        // a call the value may still be the old id.
        if (waterId.value == null) waterRepository.createWater(water)
        else waterRepository.updateWater(water)
    }

    fun delete(water: Water) {
        waterRepository.deleteWater(water)
    }

    fun closeForm() {
        setWaterId(null)
        setDate(null)
    }

    /**
     * A null or empty date counts as closed, which is how closeForm hides the form.
     */
    val isFormOpen = Transformations.map(mDate) { it != null && it.isNotEmpty() }

    fun setDateOfBirth(dob: String) {
        mDateOfBirth = dob
    }

    /**
     * A LinkedHashMap keeps the descending order from getSections; for ages 3, 1, 3 the keys come
     * out as 3 then 1.
     */
    private fun getSortedWater(list: List<Water>): HashMap<Int, List<Water>> {
        val feedSortedMap = LinkedHashMap<Int, List<Water>>()

        for (sectionNumber in getSections(list)) {
            val feedMap = getSectionData(list, sectionNumber)
            feedSortedMap[sectionNumber] = feedMap
        }
        return feedSortedMap
    }

    val water = Transformations.switchMap(waterId) {
        // A null id falls back to "0".
        waterRepository.getWaterById(it ?: "0")
    }

    /**
     * Uses map, not switchMap, so each batch id yields one resource whose data, status and loading
     * streams are switched to below.
     */
    private val waterResource = Transformations.map(batchId) {
        waterRepository.listWaters(it)
    }

    val waters = Transformations.switchMap(waterResource) { it.data }

    val sortedWaters: LiveData<Map<Int, List<Water>>> = Transformations.map(waters) { getSortedWater(it) }

    val error = Transformations.switchMap(waterResource) { it.status }

    val isLoading = Transformations.switchMap(waterResource) { it.isLoading }

    /**
     * Get the ages in days of the water items
     * @param list The list containing the water items
     * @return list of the distinct ages in days, highest first
     */

    private fun getSections(list: List<Water>): List<Int> {
        val sections = mutableListOf<Int>()
        for (water in list) {
            val age = DateUtils.ageDaysFromDate(mDateOfBirth, water.date)
            if (!sections.contains(age)) {
                sections.add(age)
            }
        }
        // Sorts highest first, so [2, 5, 0] becomes [5, 2, 0].
        sections.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })
        return sections
    }

    /**
     * Get list of water items in the days
     * @param list The list containing all the water items
     * @param age The age in days to get water items
     * @return list of water items in the age
     */
    private fun getSectionData(list: List<Water>, age: Int): List<Water> {
        val sectionData = mutableListOf<Water>()
        for (water in list) {
            // Age is recomputed for every item in every section, so the work grows with sections
            // times items.
            val water_age = DateUtils.ageDaysFromDate(mDateOfBirth, water.date)
            if (water_age == age) {
                sectionData.add(water)
            }
        }
        // Within one age, items are ordered by their date values ascending.
        sectionData.sortWith(Comparator { o1, o2 -> o1.date.compareTo(o2.date) })

        return sectionData
    }

    private fun getUser(mBatchId: String) {
        batchRepo.getBatch(mBatchId, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner is Admin. Other users take the role from their batch-user
                // record, and it stays unset if that record is missing or the lookup fails.
                if (batch.userId == PreferenceUtils.getUserId()) {
                    userRole.value = "Admin"
                } else {
                    //Get batch user
                    batchRepo.getBatchUser(mBatchId, PreferenceUtils.getUserId(), object : BaseDataSource.DataItemCallback<BatchUser> {
                        override fun onDataItemLoaded(data: BatchUser) {
                            userRole.value = data.role
                        }

                        override fun onDataItemNotAvailable() {}
                        override fun onError(message: String) {}
                    })
                }
            }


            override fun onDataNotAvailable() {

            }
        })
    }
}
