/*
 * Loads the sales of one batch and shows them to the view grouped by sale date. The highest date
 * comes first, and within a date the highest id comes first; the formatted total follows. The
 * presenter registers itself as the repository's update listener at construction, and every update
 * reloads the list without the progress indicator. start runs the first load and, separately,
 * resolves the current user's role for the batch. The repository and batch id are also exposed
 * through getters.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.SalesDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.SalesRepository
import com.sydarix.app.ui.SalesListContract
import com.sydarix.app.utils.Currency

class SalesListPresenter (
                        internal val mBatchId: String,
                        internal val mRepository: SalesRepository,
                        internal val mBatchRepo: BatchRepository,
                        internal val mView: SalesListContract.View
    ) : SalesListContract.Presenter,
                                                SalesDataSource.DataUpdatedListener {

    init {
        this.mView.setPresenter(this)
        this.mRepository.setDataUpdatedListener(this)
    }

    override fun start() {
        loadData(false, true)
        getUser(mBatchId)
    }

    override fun editSale(sale: Sale) {
        mView.showForm(sale.id);
    }

    /**
     * This only asks the view to confirm; the repository deletion happens in delete.
     */
    override fun deleteSale(sale: Sale) {
        mView.showConfirmDelete(sale, DELETE_DELAY_TIME)
    }

    override fun delete(sale: Sale) {
        mRepository.deleteDataItem(sale, mBatchId)
    }

    override fun result(requestCode: Int, resultCode: Int) {
        //Do nothing
    }

    override fun getRepository(): SalesRepository {
        return mRepository
    }

    override fun getBatchId(): String {
        return mBatchId
    }

    /**
     * showLoading only controls turning the indicator on; every completion path with an active
     * view turns it off regardless.
     */
    private fun loadData(forceRefresh: Boolean, showLoading: Boolean) {

        if(showLoading)
            mView.showSalesProgress(true)

        if(forceRefresh) {
            mRepository.refreshData()
        }

        mRepository.getAll(mBatchId, object : BaseDataSource.DataLoadCallback<Sale> {
            override fun onDataLoaded(data: List<Sale>) {
                // Late results for an inactive view are dropped before any view call.
                if(!mView.isActive()) {
                    return
                }

                mView.showSalesProgress(false)
                // getSections runs here and again inside getSortedSales, so the section list is
                // computed twice per load.
                mView.showSales(getSections(data), getSortedSales(data))

                // The total is requested only after a non-empty load. An empty result shows a
                // zero total.
                mRepository.getTotalSales(mBatchId, object : SalesDataSource.OnTotalSales {
                    override fun onTotal(total: Float) {
                        val totalSales = Currency.format(total)
                        mView.showTotalSales(totalSales)
                    }
                })
            }

            override fun onEmptyData() {
                if(!mView.isActive()) {
                    return
                }

                mView.showNoSales()
                mView.showTotalSales(Currency.format(0f))
                mView.showSalesProgress(false)
            }

            // When the view is active, the error message is shown to the user before the indicator
            // is hidden.
            override fun onError(message: String) {
                if(!mView.isActive()) {
                    return
                }

                mView.showLoadingSalesError(message)
                mView.showSalesProgress(false)
            }
        })
    }

    /**
     * Repository change notifications reload without a refresh and without turning the indicator
     * on.
     */
    override fun onDataUpdated() {
        loadData(false, false)
    }

    /**
     * The LinkedHashMap keeps the keys in getSections order. Example: sales dated X, Y, X, where X
     * compares greater than Y, give keys X then Y, with both X sales under X.
     */
    internal fun getSortedSales(sales: List<Sale>): HashMap<String, List<Sale>> {
        val sortedSales = LinkedHashMap<String, List<Sale>>()

        val sections = getSections(sales)

        for (section in sections) {
            sortedSales[section] = getSectionData(sales, section)
        }

        return sortedSales
    }

    /**
     * Dates are compared as plain strings, so the section order is the lexical order of the stored
     * date text.
     */
    internal fun getSections(sales: List<Sale>): List<String> {
        val sections = ArrayList<String>()

        for (sale in sales) {
            if (!sections.contains(sale.date)) {
                sections.add(sale.date)
            }
        }
        //Sort sections descending
        sections.sortWith(Comparator { first, second -> second.compareTo(first) })

        return sections
    }

    /**
     * Within one date, sales are ordered by id from highest to lowest, using the id type's own
     * compareTo.
     */
    private fun getSectionData(sales: List<Sale>, section: String): List<Sale> {
        val data = ArrayList<Sale>()

        for (sale in sales) {
            if (sale.date == section) {
                data.add(sale)
            }
        }
        //Sort Sales descending
        data.sortWith(Comparator { first, second -> second.id.compareTo(first.id) })

        return data
    }

    /* Support Role based access */
    private fun getUser(batchId: String) {
        // getBatch uses the field and getBatchUser uses the parameter; start passes mBatchId, so
        // both look up the same batch. The owner becomes "Admin"; otherwise the stored role
        // applies, and a missing record or an error leaves permissions unchanged.
        mBatchRepo.getBatch(mBatchId, object : BatchDataSource.GetBatchCallback{

            override fun onBatchLoaded(batch: Batch) {
                if(batch.userId == PreferenceUtils.getUserId()) {
                    mView.applyPermissions("Admin")
                } else {

                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(), object : BaseDataSource.DataItemCallback<BatchUser>{
                        override fun onDataItemLoaded(data: BatchUser) {
                            if (mView.isActive()) {
                                mView.applyPermissions(data.role)
                            }
                        }

                        override fun onDataItemNotAvailable() {
                            //DO nothing
                        }

                        override fun onError(message: String) {
                            //Do nothing
                        }
                    })
                }
            }

            override fun onDataNotAvailable() {
                //Do nothing
            }
        })
    }

    companion object {
        /**
         * Passed to the view with every delete confirmation request.
         */
        private const val DELETE_DELAY_TIME = 4000
    }

}
