/*
 * Each nested factory holds the dependencies its ViewModel needs and passes them to make, together
 * with the one class it builds. make checks that the requested class can hold that ViewModel
 * before building it. Asking a factory for an unrelated ViewModel therefore throws
 * IllegalArgumentException instead of returning the wrong type. ViewModelProvider decides when
 * create is called, and each call builds a new instance.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.sydarix.app.data.StatisticsDataSource
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.ExpensesLiveRepository
import com.sydarix.app.data.repository.FeedsRepository
import com.sydarix.app.data.repository.SalesLiveRepository
import com.sydarix.app.data.repository.VaccinationLiveRepository
import com.sydarix.app.data.repository.WaterRepository
import com.sydarix.app.data.repository.WeightRepository
import com.sydarix.app.utils.billing.BillingClientLifecycle

/**
 * Factories for the ViewModels whose constructors take a repository or data source, one per
 * ViewModel. Each refuses to create any other class.
 */
object ViewModelFactory {

    /**
     * The unchecked cast holds because of the require below: wanted is assignable to modelClass,
     * so the result is a T as long as create builds a wanted.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : ViewModel> make(modelClass: Class<T>, wanted: Class<out ViewModel>, create: () -> ViewModel): T {
        // isAssignableFrom also lets a request for a supertype pass. For example,
        // ViewModel::class.java itself gets the factory's one ViewModel.
        require(modelClass.isAssignableFrom(wanted)) { "Unknown ViewModel class: ${modelClass.name}" }
        return create() as T
    }

    /**
     * Hands the ViewModel the given billing lifecycle object. When that object comes from
     * getInstance, it is the single per-process connection.
     */
    class BillingViewModelFactory(private val billingClientLifecycle: BillingClientLifecycle) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, BillingViewModel::class.java) { BillingViewModel(billingClientLifecycle) }
    }

    /**
     * BatchViewModel and ExportViewModel both take only the statistics source, yet each factory
     * still builds only its own class.
     */
    class BatchViewModelFactory(private val statisticsDataSource: StatisticsDataSource) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, BatchViewModel::class.java) { BatchViewModel(statisticsDataSource) }
    }

    /**
     * The water, weight, feeds and expenses factories each pair their own repository with the
     * batch repository, passed to the constructor in that order.
     */
    class WaterViewModelFactory(
        private val waterRepository: WaterRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, WaterViewModel::class.java) { WaterViewModel(waterRepository, batchRepository) }
    }

    class WeightViewModelFactory(
        private val weightRepository: WeightRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, WeightViewModel::class.java) { WeightViewModel(weightRepository, batchRepository) }
    }

    class FeedsViewModelFactory(
        private val feedsRepository: FeedsRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, FeedsViewModel::class.java) { FeedsViewModel(feedsRepository, batchRepository) }
    }

    class ExpensesViewModelFactory(
        private val expensesLiveRepository: ExpensesLiveRepository,
        private val batchRepository: BatchRepository
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, ExpensesViewModel::class.java) { ExpensesViewModel(expensesLiveRepository, batchRepository) }
    }

    /**
     * The sales and vaccination factories each take a single repository.
     */
    class SalesViewModelFactory(private val salesLiveRepository: SalesLiveRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, SalesViewModel::class.java) { SalesViewModel(salesLiveRepository) }
    }

    class VaccinationViewModelFactory(private val vaccinationLiveRepository: VaccinationLiveRepository) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, VaccinationViewModel::class.java) { VaccinationViewModel(vaccinationLiveRepository) }
    }

    class ExportViewModelFactory(private val statisticsDataSource: StatisticsDataSource) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            make(modelClass, ExportViewModel::class.java) { ExportViewModel(statisticsDataSource) }
    }
}
