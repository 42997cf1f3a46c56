/*
 * Stores expense categories in the local database for the app and the sync layer. App-facing reads
 * and writes run on the disk executor, and reads report back on the main thread through callbacks.
 * None of these writes starts a sync pass. The sync getters call the DAO on the caller's thread.
 * The handle methods apply server replies to local rows, and new, synced and updated rows are
 * rebuilt with the farm id currently held in PreferenceUtils.
 */
package com.sydarix.app.data.local;

import com.google.gson.Gson;
import com.sydarix.app.data.ExpenseCategoriesDataSource;
import com.sydarix.app.data.local.dao.ExpenseCategoriesDao;
import com.sydarix.app.data.models.ExpenseCategory;
import com.sydarix.app.data.preferences.PreferenceUtils;
import com.sydarix.app.data.sync.Syncable;
import com.sydarix.app.utils.executors.AppExecutors;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExpenseCategoriesLocalDataSource implements Syncable<ExpenseCategory>, ExpenseCategoriesDataSource {

    /**
     * Unlike the egg and death sources, this field is not volatile. It is set only on the first
     * getInstance call.
     */
    private static ExpenseCategoriesLocalDataSource INSTANCE;

    private AppExecutors mAppExecutors;
    private ExpenseCategoriesDao mExpenseCategoriesDao;

    private ExpenseCategoriesLocalDataSource(AppExecutors appExecutors, ExpenseCategoriesDao expenseCategoriesDao) {
        mAppExecutors = appExecutors;
        mExpenseCategoriesDao = expenseCategoriesDao;
    }

    /**
     * Only the first call's executors and DAO are kept; arguments passed on later calls are
     * ignored.
     */
    public static ExpenseCategoriesLocalDataSource getInstance(AppExecutors appExecutors, ExpenseCategoriesDao expenseCategoriesDao) {
        if (INSTANCE == null) {
            INSTANCE = new ExpenseCategoriesLocalDataSource(appExecutors, expenseCategoriesDao);
        }

        return INSTANCE;
    }

    @Override
    public void getAllCategories(CategoriesLoadCallback callback) {
        // The query runs on the disk executor, and the outcome is posted to the main thread.
        Runnable runnable = () -> {
            List<ExpenseCategory> categories = mExpenseCategoriesDao.getCategories();
            mAppExecutors.mainThread().execute(() -> {
                // A list with no entries is reported through onCategoriesNotAvailable, not as an
                // empty onCategoriesLoaded.
                if (categories.size() > 0) {
                    callback.onCategoriesLoaded(categories);
                } else {
                    callback.onCategoriesNotAvailable();
                }
            });
        };
        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void observeData(CategoriesLoadCallback categoriesLoadCallback, String... params) {

    }

    @Override
    public void saveCategory(ExpenseCategory category) {
        // Queued on the disk executor with no result callback, so callers can't tell when the
        // insert has finished.
        mAppExecutors.diskIO().execute(() -> mExpenseCategoriesDao.insertCategory(category));
    }

    @Override
    public void updateCategory(ExpenseCategory category) {
        mAppExecutors.diskIO().execute(() -> mExpenseCategoriesDao.updateCategory(category));
    }

    @Override
    public void deleteCategory(String id) {
        mAppExecutors.diskIO().execute(() -> mExpenseCategoriesDao.deleteCategoryById(id));
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void notifyRepository() {

    }

    @Override
    public void deleteAll() {
        // Removes all categories through the DAO on the disk thread, and no sync is started.
        mAppExecutors.diskIO().execute(() -> mExpenseCategoriesDao.deleteCategories());
    }

    /** Sync data */

    @Override
    public String getTable() {
        // Table name this source reports to the sync layer.
        return "expense_categories";
    }

    @Override
    public List<ExpenseCategory> getNew() {
        // This getter and the ones after it run the DAO query directly on the calling thread.
        return mExpenseCategoriesDao.getNew();
    }

    @Override
    public List<ExpenseCategory> getUpdated() {
        return mExpenseCategoriesDao.getUpdated();
    }

    @Override
    public List<ExpenseCategory> getLocalData() {
        return mExpenseCategoriesDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return mExpenseCategoriesDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return mExpenseCategoriesDao.getLastServerId();
    }

    @Override
    public void handleNewData(JSONArray jsonArray) {
        ExpenseCategory category;
        Gson gson = new Gson();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Gson parses the element, and a new ExpenseCategory is built from it. The farm id
                // is taken from PreferenceUtils at insert time and does not come from the JSON.
                category = gson.fromJson(jsonArray.get(i).toString(), ExpenseCategory.class);
                ExpenseCategory newCategory = new ExpenseCategory(category.getId(), category.getName(),
                        category.getServerId(), category.getStatus(), category.getLastModified(), PreferenceUtils.INSTANCE.getFarmId());
                mExpenseCategoriesDao.insertCategory(newCategory);
            } catch (JSONException e) {
                // A JSONException drops only the current element, and the loop continues with the
                // next one.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleModified(JSONArray jsonArray) {
        ExpenseCategory category;
        Gson gson = new Gson();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                category = gson.fromJson(jsonArray.get(i).toString(), ExpenseCategory.class);
                // The parsed server object is passed to updateCategory unchanged, so its farm id
                // is not replaced with the one from PreferenceUtils.
                mExpenseCategoriesDao.updateCategory(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleSynced(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Example: {id:"c3", serverId:8, lastModified:120} rewrites local row c3 with
                // serverId 8 and lastModified 120. It keeps the name and status, and the farm id
                // is set from PreferenceUtils.
                String id = jsonArray.getJSONObject(i).getString("id");
                long serverId = jsonArray.getJSONObject(i).getLong("serverId");
                long lastModified = jsonArray.getJSONObject(i).getLong("lastModified");
                ExpenseCategory old = mExpenseCategoriesDao.getCategoryById(id);
                // Server acknowledgements for ids with no local row are ignored.
                if (old == null) {
                    continue;
                }

                ExpenseCategory category = new ExpenseCategory(old.getId(), old.getName(), serverId,
                        old.getStatus(), lastModified, PreferenceUtils.INSTANCE.getFarmId());
                mExpenseCategoriesDao.updateCategory(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleUpdates(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String id = jsonArray.getJSONObject(i).getString("id");
                // Only lastModified changes; the stored server id and name are carried over, and
                // the farm id is refreshed from PreferenceUtils.
                long lastModified = jsonArray.getJSONObject(i).getLong("lastModified");
                ExpenseCategory old = mExpenseCategoriesDao.getCategoryById(id);
                if (old == null) {
                    continue;
                }

                ExpenseCategory category = new ExpenseCategory(old.getId(), old.getName(), old.getServerId(),
                        old.getStatus(), lastModified, PreferenceUtils.INSTANCE.getFarmId());
                mExpenseCategoriesDao.updateCategory(category);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleTrash(String[] ids) {
        // The listed ids are deleted first, and the trash is cleared once afterwards, so an empty
        // array only clears the trash.
        for (String id : ids) {
            mExpenseCategoriesDao.deleteCategoryById(id);
        }

        mExpenseCategoriesDao.clearTrash();
    }

}
