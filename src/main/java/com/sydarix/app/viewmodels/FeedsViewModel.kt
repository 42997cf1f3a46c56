/*
 * Exposes a batch's feed records to the UI as LiveData, grouped into sections keyed by age in days
 * from a date of birth, and drives an add/edit form. Setting a batch id flows through
 * Transformations to the current and old feed lists and their status and loading flags. It also
 * resolves the current user's role for that batch. The form is open while a date is set. Save
 * creates or updates depending on whether a feeds id is set, and closeForm clears both.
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
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.models.Status
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.FeedsRepository
import com.sydarix.app.utils.DateUtils

class FeedsViewModel(private val repo: FeedsRepository, private val batchRepository: BatchRepository) : ViewModel() {

    val feedsId = MutableLiveData<String>()
    val batchId = MutableLiveData<String>()
    val mDate = MutableLiveData<String>()
    /**
     * Defaults to today. It is not LiveData, so changing it does not regroup sortedFeeds until
     * feeds emits again.
     */
    private var dateOfBirth: String = DateUtils.today()
    val userRole = MutableLiveData<String>()
    val goTo = MutableLiveData<String>()


    val isFormOpen: LiveData<Boolean> = Transformations.map(mDate) { !it.isNullOrEmpty() }
    /**
     * A null id falls back to "0".
     */
    val feed = Transformations.switchMap(feedsId) { repo.getFeedsById(it ?: "0") }
    /**
     * listFeeds runs per batch id change, and the one result is shared by the feeds, error and
     * isLoading switchMaps below.
     */
    private val feedsData = Transformations.map(batchId) {
        repo.listFeeds(it)
    }
    val feeds: LiveData<List<Feeds>> = Transformations.switchMap(feedsData) { it.data }
    private val oldFeedsData = Transformations.map(batchId) {
        repo.listOldFeeds(it)
    }

    val oldFeeds: LiveData<List<Feeding>> = Transformations.switchMap(oldFeedsData) { it.data }

    /**
     * Keys are ages in descending order, and each section is sorted ascending by date. Example:
     * items at ages 3, 1, 3 give {3: [two items], 1: [one item]}.
     */
    val sortedFeeds: LiveData<Map<Int, List<Feeds>>> = Transformations.map(feeds) {
        getSortedFeeds(it)
    }
    val error: LiveData<Status> = Transformations.switchMap(feedsData) { it.status }
    val isLoading: LiveData<Boolean> = Transformations.switchMap(feedsData) { it.isLoading }


    init {
        userRole.value = "Guest"
    }

    /**
     * postValue is asynchronous, so getUser gets the new id while batchId.value may still hold the
     * old one.
     */
    fun setBatchId(id: String) {
        batchId.postValue(id)
        getUser(id)
    }

    fun setFeedsId(id: String?) {
        this.feedsId.postValue(id)
    }

    fun setDate(date: String?) {
        this.mDate.postValue(date)
    }

    fun save(feeds: Feeds) {
        // A feeds id posted by setFeedsId is only visible here once delivered; until then save
        // creates.
        if (feedsId.value == null)
            repo.createFeeds(feeds)
        else
            repo.updateFeeds(feeds)
    }

    fun delete(feeds: Feeds) {
        repo.deleteFeeds(feeds)
    }

    fun setDateOfBirth(dob: String) {
        dateOfBirth = dob
    }

    private fun getSortedFeeds(list: List<Feeds>): HashMap<Int, List<Feeds>> {
        return list.let { l ->
            val dataMap = LinkedHashMap<Int, List<Feeds>>()
            val sections = getSections(l)
            for (s in sections) {
                val sectionData = getSectionData(l, s)
                dataMap[s] = sectionData
            }
            dataMap
        }
    }

    private fun getSections(list: List<Feeds>): List<Int> {
        val sections = mutableListOf<Int>()
        for (item in list) {
            // Sections are the distinct ages found in the list, so empty input gives no sections.
            val age = DateUtils.ageDaysFromDate(dateOfBirth, item.date)
            if (!sections.contains(age))
                sections.add(age)
        }

        sections.sortByDescending {
            it
        }
        return sections
    }

    /**
     * Rescans the whole list and recomputes ages for each section.
     */
    private fun getSectionData(list: List<Feeds>, date: Int): List<Feeds> {
        val sectionData = mutableListOf<Feeds>()
        for (e in list) {
            val age = DateUtils.ageDaysFromDate(dateOfBirth, e.date)
            if (age == date) {
                sectionData.add(e)
            }
        }
        sectionData.sortBy {
            it.date
        }
        return sectionData
    }

    private fun getUser(mBatchId: String) {
        batchRepository.getBatch(mBatchId, object : BatchDataSource.GetBatchCallback {
            override fun onBatchLoaded(batch: Batch) {
                // The batch owner becomes "Admin". Otherwise the role comes from the membership
                // record; on not-available or error, userRole keeps its last value, initially
                // "Guest".
                if (batch.userId == PreferenceUtils.getUserId()) {
                    userRole.value = "Admin"
                } else {
                    batchRepository.getBatchUser(
                        mBatchId,
                        PreferenceUtils.getUserId(),
                        object : BaseDataSource.DataItemCallback<BatchUser> {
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
     * Nulling both closes the form through isFormOpen and makes the next save a create.
     */
    fun closeForm(){
        setFeedsId(null)
        setDate(null)
    }

}
