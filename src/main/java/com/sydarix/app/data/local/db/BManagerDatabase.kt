/*
 * Declares the Room database, its DAO getters and the converter for list columns, and hands out
 * one instance per process. getInstance opens the database on first use under a lock, built on the
 * application context. Every later call returns that same object. The schema is at version 1 with
 * no schema export. A version change without a migration drops and recreates the tables, and any
 * local rows are lost.
 */
package com.sydarix.app.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.sydarix.app.data.local.dao.BatchDao
import com.sydarix.app.data.local.dao.DeathDao
import com.sydarix.app.data.local.dao.EggsDao
import com.sydarix.app.data.local.dao.ExpenseCategoriesDao
import com.sydarix.app.data.local.dao.ExpenseDao
import com.sydarix.app.data.local.dao.FarmDao
import com.sydarix.app.data.local.dao.FeedingDao
import com.sydarix.app.data.local.dao.FeedsDao
import com.sydarix.app.data.local.dao.SalesDao
import com.sydarix.app.data.local.dao.StatisticsDao
import com.sydarix.app.data.local.dao.UserDao
import com.sydarix.app.data.local.dao.VaccinationCheckDao
import com.sydarix.app.data.local.dao.VaccinationDao
import com.sydarix.app.data.local.dao.VaccinationLiveDao
import com.sydarix.app.data.local.dao.VaccinationScheduleDao
import com.sydarix.app.data.local.dao.WaterDao
import com.sydarix.app.data.local.dao.WeightDao
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.ExpenseCategory
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationCheck
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.models.Weight

/**
 * The app's local database: one table per record type, read through the DAOs below.
 */
@Database(
    entities = [
        Batch::class, BatchUser::class, Death::class, Eggs::class, Expense::class,
        ExpenseCategory::class, Farm::class, Feeding::class, Feeds::class, Sale::class,
        Vaccination::class, VaccinationCheck::class, VaccinationSchedule::class, Water::class,
        Weight::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Registers Converters for every entity and DAO in this database, so List<String> fields such as
 * Batch.users map to one text column.
 */
@TypeConverters(BManagerDatabase.Converters::class)
abstract class BManagerDatabase : RoomDatabase() {

    /**
     * Room generates the implementation behind each abstract DAO getter.
     */
    abstract fun batchDao(): BatchDao
    abstract fun userDao(): UserDao
    abstract fun vaccinationLiveDao(): VaccinationLiveDao
    abstract fun vaccinationDao(): VaccinationDao
    abstract fun vaccinationCheckDao(): VaccinationCheckDao
    abstract fun vaccinationScheduleDao(): VaccinationScheduleDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun expenseCategoriesDao(): ExpenseCategoriesDao
    abstract fun eggsDao(): EggsDao
    abstract fun statisticsDao(): StatisticsDao
    abstract fun feedingDao(): FeedingDao
    abstract fun feedsDao(): FeedsDao
    abstract fun salesDao(): SalesDao
    abstract fun deathDao(): DeathDao
    abstract fun farmDao(): FarmDao
    abstract fun weightDao(): WeightDao
    abstract fun waterDao(): WaterDao

    /**
     * Stores Batch.users, a list of user ids, as one comma-separated column.
     */
    class Converters {
        /**
         * Joins in list order: ["a", "b"] becomes "a,b", and an empty list becomes an empty
         * string.
         */
        @TypeConverter
        fun fromIds(ids: List<String>): String = ids.joinToString(",")

        /**
         * Reverses fromIds, so "a,b" gives ["a", "b"]. The empty string is checked first because
         * splitting it would give a list holding one empty id instead of no ids.
         */
        @TypeConverter
        fun toIds(value: String): List<String> =
            if (value.isEmpty()) arrayListOf() else value.split(",").toMutableList()
    }

    companion object {
        /**
         * File name of the database in the app's database directory.
         */
        private const val DATABASE_NAME = "bmanager.db"

        /**
         * Volatile, so a thread sees an instance stored by another thread without taking the lock.
         */
        @Volatile
        private var INSTANCE: BManagerDatabase? = null

        /**
         * The one database of the process; the first call opens it.
         */
        @JvmStatic
        fun getInstance(context: Context): BManagerDatabase {
            // Double-checked: the fast path reads without locking. Inside the lock the field is
            // checked again, so two threads racing on the first call build only one database.
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the database never holds on to the Activity
                // that first asked for it.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, BManagerDatabase::class.java, DATABASE_NAME
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
