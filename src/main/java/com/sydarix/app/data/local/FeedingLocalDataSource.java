/*
 * Stores feeding records through FeedingDao and serves them both to screens and to the sync
 * engine. Reads and user edits run on the disk executor. Reads post their result back through the
 * main-thread executor, and each edit calls sync() on that same disk thread after its DAO write,
 * so the change is stored before sync starts. The handle* methods apply server replies one array
 * element at a time, and the Syncable getters hand local rows to the sync code on the caller's own
 * thread. The only shared state is the single instance with its DAO and executors.
 */
package com.sydarix.app.data.local;

import com.google.gson.Gson;
import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.FeedingDataSource;
import com.sydarix.app.data.local.dao.FeedingDao;
import com.sydarix.app.data.models.Feeding;
import com.sydarix.app.data.sync.Sync;
import com.sydarix.app.data.sync.Syncable;
import com.sydarix.app.utils.executors.AppExecutors;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedingLocalDataSource implements FeedingDataSource, Syncable<Feeding> {

    private static final String TAG = FeedingLocalDataSource.class.getSimpleName();
    /**
     * Single shared instance; the first getInstance call fixes the executors and DAO it uses.
     */
    private static volatile FeedingLocalDataSource INSTANCE;
    private FeedingDao mFeedingDao;
    private AppExecutors mAppExecutors;

    private FeedingLocalDataSource(AppExecutors appExecutors, FeedingDao feedingDao) {
        this.mAppExecutors = appExecutors;
        this.mFeedingDao = feedingDao;
    }

    /**
     * Later calls return the existing instance and ignore their arguments.
     */
    public static FeedingLocalDataSource getInstance(
            AppExecutors appExecutors, FeedingDao feedingDao) {
        if (INSTANCE == null) {
            INSTANCE = new FeedingLocalDataSource(appExecutors, feedingDao);
        }
        return INSTANCE;
    }

    /**
     * Nothing to clear, because the class keeps no rows in memory.
     */
    @Override
    public void clearCache() {
    }

    @Override
    public void getAll(String batchId, BaseDataSource.DataLoadCallback<Feeding> callback) {
        // The DAO query runs off the main thread, then the list is handed to the callback on the
        // main thread. An empty list goes to onEmptyData instead of onDataLoaded.
        mAppExecutors.diskIO().execute(() -> {
            List<Feeding> feedings = mFeedingDao.getFeedings(batchId);

            mAppExecutors.mainThread().execute(() -> {
                if (feedings.isEmpty()) {
                    callback.onEmptyData();
                } else {
                    callback.onDataLoaded(feedings);
                }
            });
        });
    }

    @Override
    public void getOne(String id, String batchId, BaseDataSource.DataItemCallback<Feeding> callback) {
        mAppExecutors.diskIO().execute(() -> {
            // A missing id yields null from the DAO, and that is reported through
            // onDataItemNotAvailable.
            Feeding feeding = mFeedingDao.getFeedingById(id);

            mAppExecutors.mainThread().execute(() -> {
                if (feeding != null) {
                    callback.onDataItemLoaded(feeding);
                } else {
                    callback.onDataItemNotAvailable();
                }
            });
        });
    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Feeding> callback, String... ids) {
        // not implemented
    }

    @Override
    public void saveData(Feeding feeding) {
        mAppExecutors.diskIO().execute(() -> {
            mFeedingDao.insertFeeding(feeding);
            // sync() runs after the insert on the same disk thread, so the new row is already
            // stored when the sync starts; updateData and the delete methods keep the same order.
            sync();
        });
    }

    @Override
    public void updateData(Feeding feeding) {
        mAppExecutors.diskIO().execute(() -> {
            mFeedingDao.updateFeeding(feeding);
            sync();
        });
    }

    @Override
    public void deleteAllData(String batchId) {
        mAppExecutors.diskIO().execute(() -> {
            mFeedingDao.deleteAllFeeding(batchId);
            sync();
        });
    }

    @Override
    public void deleteDataItem(Feeding data, String id) {
        mAppExecutors.diskIO().execute(() -> {
            // The row to delete is chosen by the id carried in data.
            mFeedingDao.deleteFeedingById(data.getId());
            sync();
        });
    }

    @Override
    public void getMortalityRate(String id, OnMortalityRate rateLoadCallback) {
        mAppExecutors.diskIO().execute(() -> {
            // The int comes straight from the DAO for the given id and is always delivered on the
            // main thread, with no empty or missing case.
            int rate = mFeedingDao.mortalityRate(id);
            mAppExecutors.mainThread().execute(() -> rateLoadCallback.onMortalityLoaded(rate));
        });
    }

    @Override
    public void notifyDataChanged() {
    }

    @Override
    public void refreshData() {
    }

    /**
     * Every write method calls this, so each local change is followed by a sync of this source.
     */
    private void sync() {
        Sync.getInstance().sync(this, false);
    }

    @Override
    public String getTable() {
        // Table name this source reports to the sync code.
        return "feeding";
    }

    @Override
    public void notifyRepository() {
    }

    @Override
    public void handleNewData(JSONArray array) {
        Gson gson = new Gson();

        for (int i = 0; i < array.length(); i++) {
            try {
                // Each element is parsed by Gson, then rebuilt from only these eight values before
                // insert. A JSONException from array.get skips just this element, but Gson's
                // JsonSyntaxException is unchecked and not caught here, so it ends the loop.
                Feeding feeding = gson.fromJson(array.get(i).toString(), Feeding.class);

                Feeding localFeeding = new Feeding(
                        feeding.getId(),
                        feeding.getBatchId(),
                        feeding.getDate(),
                        feeding.getQuantity(),
                        feeding.getItem(),
                        feeding.getServerId(),
                        feeding.getStatus(),
                        feeding.getLastModified()
                );

                mFeedingDao.insertFeeding(localFeeding);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleModified(JSONArray array) {
        Gson gson = new Gson();

        for (int i = 0; i < array.length(); i++) {
            try {
                Feeding feeding = gson.fromJson(array.get(i).toString(), Feeding.class);

                // Unlike handleNewData, the parsed object is written as is, with every field Gson
                // filled.
                mFeedingDao.updateFeeding(feeding);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleSynced(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                // A missing id, serverId or lastModified key throws JSONException, which is caught
                // below, so only this entry is skipped.
                String id = array.getJSONObject(i).getString("id");
                long serverId = array.getJSONObject(i).getLong("serverId");
                long lastModified = array.getJSONObject(i).getLong("lastModified");

                // Replies for rows that are no longer stored locally are skipped.
                Feeding localFeeding = mFeedingDao.getFeedingById(id);
                if (localFeeding == null) {
                    continue;
                }

                // Only serverId and lastModified come from the reply; every other value is kept
                // from the local row. For example, a stored row with serverId 0 and a reply
                // {"id":"a","serverId":42,"lastModified":7} is rewritten with serverId 42 and
                // lastModified 7.
                Feeding feeding = new Feeding(
                        localFeeding.getId(),
                        localFeeding.getBatchId(),
                        localFeeding.getDate(),
                        localFeeding.getQuantity(),
                        localFeeding.getItem(),
                        serverId,
                        localFeeding.getStatus(),
                        lastModified
                );

                mFeedingDao.updateFeeding(feeding);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleUpdates(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                String id = array.getJSONObject(i).getString("id");
                Long lastModified = array.getJSONObject(i).getLong("lastModified");

                Feeding localFeeding = mFeedingDao.getFeedingById(id);
                if (localFeeding == null) {
                    continue;
                }

                // Only lastModified is replaced; the stored serverId and all other values stay as
                // they are.
                Feeding feeding = new Feeding(
                        localFeeding.getId(),
                        localFeeding.getBatchId(),
                        localFeeding.getDate(),
                        localFeeding.getQuantity(),
                        localFeeding.getItem(),
                        localFeeding.getServerId(),
                        localFeeding.getStatus(),
                        lastModified
                );

                mFeedingDao.updateFeeding(feeding);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleTrash(String[] ids) {
        // Each listed id is deleted, then clearTrash runs once after the loop, even for an empty
        // array.
        for (String id : ids) {
            mFeedingDao.deleteFeedingById(id);
        }

        mFeedingDao.clearTrash();
    }

    @Override
    public List<Feeding> getNew() {
        // The Syncable getters run the DAO query on the caller's thread; unlike the reads above,
        // they do not switch executors.
        return mFeedingDao.getNew();
    }

    @Override
    public List<Feeding> getUpdated() {
        return mFeedingDao.getUpdated();
    }

    @Override
    public List<Feeding> getLocalData() {
        return mFeedingDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return mFeedingDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return mFeedingDao.getLastServerId();
    }
}
