/*
 * Implements the expense category source as a singleton over a static in-memory map keyed by
 * category id. A static block seeds five categories when the class is initialised, each built with
 * the farm id PreferenceUtils returns at that moment. getAllCategories hands back a new list of
 * the map's values after a five-second Handler delay, while save, update and delete change the map
 * at once.
 */
package com.sydarix.app.data.remote;

import android.os.Handler;

import com.sydarix.app.data.ExpenseCategoriesDataSource;
import com.sydarix.app.data.models.ExpenseCategory;
import com.sydarix.app.data.preferences.PreferenceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpenseCategoriesRemoteDataSource implements ExpenseCategoriesDataSource {

    private static ExpenseCategoriesRemoteDataSource INSTANCE;

    private ExpenseCategoriesRemoteDataSource() {

    }

    public static ExpenseCategoriesRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ExpenseCategoriesRemoteDataSource();
        }
        return INSTANCE;
    }

    // Fake data generation
    private static final int SERVICE_LATENCY_IN_MILLIS = 5000;
    private static final Map<String, ExpenseCategory> CATEGORIES_SERVICE_DATA = new LinkedHashMap<>(2);
    private static void addCategory(String name) {
        ExpenseCategory expenseCategory = new ExpenseCategory(name, 0, PreferenceUtils.INSTANCE.getFarmId());
        CATEGORIES_SERVICE_DATA.put(expenseCategory.getId(), expenseCategory);
    }

    static {
        // These five come back first and in this order, since LinkedHashMap keeps insertion order
        // and the static block runs before any other call.
        addCategory("Feeds");
        addCategory("Wadges");
        addCategory("Transport");
        addCategory("Utilities");
        addCategory("Maintenance");
    }

    @Override
    public void getAllCategories(final CategoriesLoadCallback callback) {

        // Simulate network by delaying the execution.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A new ArrayList is built on each run, so adding to or removing from the
                        // caller's list does not change the map.
                        List<ExpenseCategory> categories = new ArrayList<>(CATEGORIES_SERVICE_DATA.values());
                        callback.onCategoriesLoaded(categories);
                    }
                }, SERVICE_LATENCY_IN_MILLIS);
    }

    @Override
    public void saveCategory(ExpenseCategory data) {

        // An existing id is overwritten in place and keeps its position in the returned order.
        CATEGORIES_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void updateCategory(ExpenseCategory data) {
        CATEGORIES_SERVICE_DATA.put(data.getId(), data);
    }

    @Override
    public void deleteCategory(String id) {
        CATEGORIES_SERVICE_DATA.remove(id);
    }

    @Override
    public void deleteAll() {
        CATEGORIES_SERVICE_DATA.clear();
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void observeData(CategoriesLoadCallback callback, String... params) {

    }

}
