/*
 * Holds the state behind a batch's weight list and its add/edit form. A batch id triggers a
 * repository query whose resource supplies the weight list, error and loading streams. The list is
 * grouped into sections keyed by age in days, counted from the stored date of birth. A weight id
 * and a date drive the form, and the user's role for the batch is looked up each time a batch id
 * is set.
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
import com.sydarix.app.data.models.Weight
import com.sydarix.app.data.models.WeightResource
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.WeightRepository
import com.sydarix.app.utils.DateUtils

class WeightViewModel(private val repo: WeightRepository, val batchRepo: BatchRepository) : ViewModel() {
    /**
     * Sections are computed when the weight list emits, so the date of birth should be set before
     * that. Changing it later only regroups when the list emits again.
     */
    private var mDateOfBirth: String = DateUtils.today()
    private val weightId = MutableLiveData<String>()

    val batchId = MutableLiveData<String>()
    val mDate = MutableLiveData<String>()
    val userRole = MutableLiveData<String>()
    val goTo = MutableLiveData<String>()

    init {
        userRole.value = "Guest"
    }

    /**
     * The form counts as open only while a non-empty date is set; closeForm clears it. Only changes
     * are passed on: the form clears the date again each time it sees the form closed.
     */
    val isFormOpen: LiveData<Boolean> = Transformations.distinctUntilChanged(Transformations.map(mDate){
        it != null && it.isNotEmpty()
    })

    val weight: LiveData<Weight> = Transformations.switchMap(weightId){
        // A null weight id is sent to the repository as "0" rather than skipping the query.
        repo.getWeightById(it ?: "0")
    }

    /**
     * Each batch id yields one new resource, and the three switchMaps below follow that resource's
     * own data, error and loading streams.
     */
    private val weightData: LiveData<WeightResource> = Transformations.map(batchId){
        repo.listWeights(it)
    }

    private val weights: LiveData<List<Weight>> = Transformations.switchMap(weightData){resource ->
        resource.data
    }

    val sortedWeights: LiveData<Map<Int, List<Weight>>> = Transformations.map(weights){
        getSortedWeight(it)
    }

    val error = Transformations.switchMap(weightData) {it.error}

    val isLoading = Transformations.switchMap(weightData) {it.isLoading}


    /**
     * postValue delivers the batch id later on the main thread, while the role lookup starts at
     * once.
     */
    fun setBatchId(id: String){
        batchId.postValue(id)
        getUser(id)
    }

    fun setWeightId(id: String?) = weightId.postValue(id)

    fun setDate(date: String?) = mDate.postValue(date)

    fun save(weight: Weight) {
        // Create versus update depends only on whether a weight id is held, and a just-posted id
        // may not be visible here yet.
        if (weightId.value == null)  repo.createWeight(weight)
        else repo.updateWeight(weight)
    }

    fun delete(weight: Weight) = repo.deleteWeight(weight)

    fun setDateOfBirth(dob: String){
        mDateOfBirth = dob
    }

    private fun getSortedWeight(list: List<Weight>) : HashMap<Int, List<Weight>> {
        val sortedWeightList: MutableMap<Int, List<Weight>> = LinkedHashMap()
        val sections = getSections(list)
        for (section in sections) {
            val sectionData = getSectionData(list, section)
            sortedWeightList[section] = sectionData
        }
        // A LinkedHashMap is a HashMap, so this cast succeeds and keeps the section order built
        // above.
        return sortedWeightList as HashMap<Int, List<Weight>>
    }

    private fun getSections(list: List<Weight>): List<Int>{
        val sections: MutableList<Int> = ArrayList()
        for (item in list){
            val date = item.date
            // Each distinct age-in-days value becomes one section, so two weights on the same age
            // day share a section.
            val section = DateUtils.ageDaysFromDate(mDateOfBirth, date)
            if (!sections.contains(section)) sections.add(section)
        }
        // Oldest age in days first
        sections.sortWith(Comparator { a: Int, b: Int ->
            b.compareTo(a)
        })
        return sections
    }

    private fun getSectionData(list: List<Weight>, date: Int): List<Weight>{
        val sectionData: MutableList<Weight> = ArrayList()
        for (item in list){
            val itemDate = DateUtils.ageDaysFromDate(mDateOfBirth, item.date)
            // The age is recomputed per item for every section, so work grows with items times
            // sections.
            if (itemDate == date) sectionData.add(item)
        }
        // Inside a section, items are ordered by comparing their date strings.
        sectionData.sortWith(Comparator { a: Weight, b: Weight ->
            a.date.compareTo(b.date)
        })
        return sectionData
    }

    private fun getUser(mBatchId: String){
        batchRepo?.getBatch(mBatchId, object: BatchDataSource.GetBatchCallback{
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner becomes Admin. Otherwise the role comes from the batch-user
                // record, and a missing record, an error or a missing batch leaves the role
                // unchanged.
                if (batch.userId == PreferenceUtils.getUserId()) {
                    userRole.value = "Admin"
                }else{
                    batchRepo.getBatchUser(mBatchId, PreferenceUtils.getUserId(), object: BaseDataSource.DataItemCallback<BatchUser>{
                        override fun onDataItemLoaded(data: BatchUser) {
                            userRole.value = data.role
                        }
                        override fun onDataItemNotAvailable() {
                        }
                        override fun onError(message: String) {
                        }
                    })
                }
            }
            override fun onDataNotAvailable() {
            }
        })
    }

    /**
     * Clearing both makes isFormOpen false, and the next save creates a weight.
     */
    fun closeForm() {
        setWeightId(null)
        setDate(null)
    }
}
