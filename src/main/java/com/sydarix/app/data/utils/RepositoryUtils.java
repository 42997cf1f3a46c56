/*
 * Static factories that wire each repository from the same kinds of parts: the database from
 * BManagerDatabase.getInstance(context), one of its DAOs, a fresh AppExecutors, and a new
 * Firestore-side object, all handed to the repository's getInstance. The Context is used only to
 * reach that database, and the class keeps no state of its own, so each call rebuilds its
 * arguments. Argument order is not uniform: some repositories take the Firestore object first and
 * others the local source first, and local sources differ in whether they take executors and in
 * what order. When adding a getter, copy one of the same shape.
 */
package com.sydarix.app.data.utils;

import android.content.Context;

import com.sydarix.app.data.StatisticsDataSource;
import com.sydarix.app.data.firestore.BatchFireStore;
import com.sydarix.app.data.firestore.DeathsFireStore;
import com.sydarix.app.data.firestore.EggsFireStore;
import com.sydarix.app.data.firestore.ExpensesFireStore;
import com.sydarix.app.data.firestore.FarmFireStore;
import com.sydarix.app.data.firestore.FeedingFireStore;
import com.sydarix.app.data.firestore.FeedsFireStore;
import com.sydarix.app.data.firestore.SalesFireStore;
import com.sydarix.app.data.firestore.UserFireStore;
import com.sydarix.app.data.firestore.VaccinationFireStore;
import com.sydarix.app.data.firestore.VaccinationLiveFireStore;
import com.sydarix.app.data.firestore.WaterFirestore;
import com.sydarix.app.data.firestore.WeightFireStore;
import com.sydarix.app.data.local.BatchLocalDataSource;
import com.sydarix.app.data.local.DeathLocalDataSource;
import com.sydarix.app.data.local.EggsLocalDataSource;
import com.sydarix.app.data.local.ExpenseCategoriesLocalDataSource;
import com.sydarix.app.data.local.ExpenseLocalDataSource;
import com.sydarix.app.data.local.FarmLocalDataSource;
import com.sydarix.app.data.local.FeedingLocalDataSource;
import com.sydarix.app.data.local.FeedsLocalDataSource;
import com.sydarix.app.data.local.SalesLocalSource;
import com.sydarix.app.data.local.UserLocalDataSource;
import com.sydarix.app.data.local.VaccinationCheckLocalDataSource;
import com.sydarix.app.data.local.VaccinationLocalDataSource;
import com.sydarix.app.data.local.VaccinationLocalLiveDataSource;
import com.sydarix.app.data.local.VaccinationScheduleLocalDataSource;
import com.sydarix.app.data.local.WaterLocalDataSource;
import com.sydarix.app.data.local.WeightLocalDataSource;
import com.sydarix.app.data.local.db.BManagerDatabase;
import com.sydarix.app.data.remote.UserEndPoints;
import com.sydarix.app.data.remote.UserRemoteDataSource;
import com.sydarix.app.data.repository.BatchRepository;
import com.sydarix.app.data.repository.DeathRepository;
import com.sydarix.app.data.repository.EggsRepository;
import com.sydarix.app.data.repository.ExpenseCategoriesRepository;
import com.sydarix.app.data.repository.ExpenseRepository;
import com.sydarix.app.data.repository.ExpensesLiveRepository;
import com.sydarix.app.data.repository.FarmRepository;
import com.sydarix.app.data.repository.FeedingRepository;
import com.sydarix.app.data.repository.FeedsRepository;
import com.sydarix.app.data.repository.SalesLiveRepository;
import com.sydarix.app.data.repository.SalesRepository;
import com.sydarix.app.data.repository.UserRepository;
import com.sydarix.app.data.repository.VaccinationLiveRepository;
import com.sydarix.app.data.repository.VaccinationRepository;
import com.sydarix.app.data.repository.VaccinationScheduleRepository;
import com.sydarix.app.data.repository.WaterRepository;
import com.sydarix.app.data.repository.WeightRepository;
import com.sydarix.app.utils.executors.AppExecutors;

public class RepositoryUtils {

    /**
     * Firestore object first, then a local source made through getInstance with executors before
     * the batch DAO.
     */
    public static BatchRepository getBatchRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return BatchRepository.Companion.getInstance(new BatchFireStore(),
                BatchLocalDataSource.Companion.getInstance(new AppExecutors(), db.batchDao()));
    }

    public static UserRepository getUserRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        // The remote source works through a Retrofit proxy from ApiUtils, so its base URL is read
        // from the sydarix.api.url system property at this call, falling back to the built-in URL;
        // the cast holds because getEndPoints returns a proxy of the class it is given.
        UserRemoteDataSource remoteDataSource = UserRemoteDataSource.Companion.getInstance((UserEndPoints) ApiUtils.getEndPoints(UserEndPoints.class));
        UserFireStore fireStore = new UserFireStore();
        // Unlike most local sources here, this getInstance takes the DAO before the executors, and
        // the repository receives local, remote, then Firestore.
        UserLocalDataSource localDataSource = UserLocalDataSource.Companion.getInstance(db.userDao(), new AppExecutors());
        return UserRepository.Companion.getInstance(localDataSource, remoteDataSource, fireStore);
    }

    public static VaccinationLiveRepository getVaccinationLiveRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return VaccinationLiveRepository.Companion.getInstance(new VaccinationLiveFireStore(),
                VaccinationLocalLiveDataSource.Companion.getInstance(new AppExecutors(), db.vaccinationLiveDao()));
    }

    /**
     * The vaccination local source also gets a checks source over the vaccination-check DAO, so
     * both read the same database instance.
     */
    public static VaccinationRepository getVaccinationRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return VaccinationRepository.Companion.getInstance(new VaccinationFireStore(),
                VaccinationLocalDataSource.getInstance(new AppExecutors(), db.vaccinationDao(), VaccinationCheckLocalDataSource.getInstance(db.vaccinationCheckDao())));
    }

    public static VaccinationScheduleRepository getScheduleRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        // Schedules use the VaccinationFireStore type as their Firestore side, the same type
        // getVaccinationRepo uses.
        return VaccinationScheduleRepository.Companion.getInstance(new VaccinationFireStore(),
                VaccinationScheduleLocalDataSource.getInstance(new AppExecutors(), db.vaccinationScheduleDao()));
    }

    public static ExpenseRepository getExpensesRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return ExpenseRepository.Companion.getInstance(new ExpensesFireStore(),
                ExpenseLocalDataSource.Companion.getInstance(new AppExecutors(), db.expenseDao()));
    }

    /**
     * Builds the same kind of expense local source as getExpensesRepo, but this live repository
     * takes the local source first and the ExpensesFireStore second.
     */
    public static ExpensesLiveRepository getExpensesLiveRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return ExpensesLiveRepository.Companion.getInstance(ExpenseLocalDataSource.Companion.getInstance(new AppExecutors(), db.expenseDao()), new ExpensesFireStore());
    }

    public static ExpenseCategoriesRepository getExpenseCategoryRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        // Expense categories are paired with an ExpensesFireStore rather than a type of their own.
        return ExpenseCategoriesRepository.Companion.getInstance(new ExpensesFireStore(),
                ExpenseCategoriesLocalDataSource.getInstance(new AppExecutors(), db.expenseCategoriesDao()));
    }

    public static EggsRepository getEggsRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return EggsRepository.Companion.getInstance(new EggsFireStore(),
                EggsLocalDataSource.getInstance(new AppExecutors(),db.eggsDao()));
    }

    /**
     * Not a repository: a new StatisticsDataSource is made on every call, with no executors or
     * Firestore side, reading only through the statistics DAO.
     */
    public static StatisticsDataSource getStatisticsDataSource(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return new StatisticsDataSource(db.statisticsDao());
    }

    public static FeedingRepository getFeedingRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return FeedingRepository.Companion.getInstance(new FeedingFireStore(),
                FeedingLocalDataSource.getInstance(new AppExecutors(),db.feedingDao()));
    }

    public static FeedsRepository getFeedsRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        // FeedsLocalDataSource is constructed directly, DAO before executors, instead of through
        // getInstance, and the repository takes the local source before the Firestore object.
        return FeedsRepository.Companion.getInstance(new FeedsLocalDataSource(db.feedsDao(),new AppExecutors()),
                new FeedsFireStore());
    }

    public static SalesRepository getSalesRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return SalesRepository.Companion.getInstance(new SalesFireStore(),
                SalesLocalSource.Companion.getInstance(new AppExecutors(),db.salesDao()));
    }

    /**
     * Mirrors getExpensesLiveRepo: the sales local source goes first and the SalesFireStore
     * second.
     */
    public static SalesLiveRepository getSalesLiveRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return SalesLiveRepository.Companion.getInstance(SalesLocalSource.Companion.getInstance(new AppExecutors(), db.salesDao()), new SalesFireStore());
    }

    public static DeathRepository getDeathRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        return DeathRepository.Companion.getInstance(new DeathsFireStore(),
                DeathLocalDataSource.getInstance(new AppExecutors(),db.deathDao()));
    }
    public static FarmRepository getFarmRepo(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        // The farm local source receives only its DAO; no executors are passed.
        return FarmRepository.Companion.getInstance(new FarmFireStore(),
                FarmLocalDataSource.Companion.getInstance(db.farmDao()));
    }

    /**
     * Follows the feeds pattern: the local source is constructed directly with DAO then executors,
     * and passed before the Firestore object.
     */
    public static WeightRepository getWeightRepository(Context context){
        AppExecutors executors = new AppExecutors();
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        WeightLocalDataSource weightLocalDataSource = new WeightLocalDataSource(db.weightDao(),executors);
        return WeightRepository.Companion.getInstance(weightLocalDataSource,new WeightFireStore());

    }

    /**
     * Same shape as getWeightRepository, using the water DAO and a WaterFirestore.
     */
    public static WaterRepository getWaterRepository(Context context){
        AppExecutors executors = new AppExecutors();
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        WaterLocalDataSource waterLocalDataSource = new WaterLocalDataSource(db.waterDao(),executors);
        return WaterRepository.Companion.getInstance(waterLocalDataSource,new WaterFirestore());

    }
}
