/*
 * Keeps death records for a batch in the local database and serves them to both the app and the
 * sync layer. App-facing reads and writes are queued on the disk executor, and their results come
 * back to the main thread through callbacks. Saving or updating a record also starts a sync pass
 * with this object as the source. The sync methods call the DAO directly on whatever thread calls
 * them. The handle methods apply server replies to local rows; acknowledgements change only the
 * server id and last-modified time.
 */
package com.sydarix.app.data.local;

import com.google.gson.Gson;
import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.DeathDataSource;
import com.sydarix.app.data.local.dao.DeathDao;
import com.sydarix.app.data.models.Death;
import com.sydarix.app.data.sync.Sync;
import com.sydarix.app.data.sync.Syncable;
import com.sydarix.app.utils.executors.AppExecutors;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DeathLocalDataSource implements Syncable<Death>, DeathDataSource {

    private static final String TAG = DeathLocalDataSource.class.getSimpleName();

    /**
     * Created lazily by getInstance. It is volatile, so a value written on one thread is visible
     * to reads on other threads.
     */
    private static volatile DeathLocalDataSource INSTANCE;

    private AppExecutors mAppExecutors;
    private DeathDao mDeathDao;

    private DeathLocalDataSource(AppExecutors appExecutors, DeathDao deathDao) {
        mAppExecutors = appExecutors;
        mDeathDao = deathDao;
    }

    /**
     * Builds the instance on the first call only. While an instance exists, the executors and DAO
     * passed on later calls are ignored.
     */
    public static DeathLocalDataSource getInstance(AppExecutors appExecutors, DeathDao deathDao) {
        if (INSTANCE == null) {
            INSTANCE = new DeathLocalDataSource(appExecutors, deathDao);
        }
        return INSTANCE;
    }

    @Override
    public void getAll(String batchId, BaseDataSource.DataLoadCallback<Death> callback) {
        // The query runs on the disk executor, and the result is posted through the main-thread
        // executor, so the callback never runs inside the DAO thread.
        Runnable runnable = () -> {
            List<Death> death = mDeathDao.getDeath(batchId);
            mAppExecutors.mainThread().execute(() -> {
                // An empty batch is reported through onEmptyData rather than as an empty
                // onDataLoaded.
                if (death.isEmpty()) {
                    callback.onEmptyData();
                } else {
                    callback.onDataLoaded(death);
                }
            });
        };
        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void getOne(String id, String s1, BaseDataSource.DataItemCallback<Death> callback) {
        Runnable runnable = () -> {
            Death death = mDeathDao.getDeathById(id);
            mAppExecutors.mainThread().execute(() -> {
                // An unknown id is reported through onDataItemNotAvailable instead of handing null
                // to the caller.
                if (death != null){
                    callback.onDataItemLoaded(death);
                }else{
                    callback.onDataItemNotAvailable();
                }
            });
        };
        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Death> callback, String... params) {
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void saveData(Death data) {
        // The insert is only queued here, and sync() is called at once on the caller's thread, so
        // the sync pass is started without waiting for the queued insert to run.
        mAppExecutors.diskIO().execute(() -> mDeathDao.insertDeath(data));
        sync();
    }

    @Override
    public void updateData(Death data) {
        mAppExecutors.diskIO().execute(() -> mDeathDao.updateDeath(data));
        sync();
    }

    @Override
    public void deleteAllData(String batchId) {
        // Removes the batch's rows without starting a sync, unlike saveData and updateData.
        mAppExecutors.diskIO().execute(() -> mDeathDao.deleteDeath(batchId));
    }

    @Override
    public void deleteDataItem(Death data, String s1) {
        mAppExecutors.diskIO().execute(() -> mDeathDao.deleteDeathById(data.getId()));
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void notifyRepository() {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void getMortalityRate(String batchId, OnMortalityRate mortalityRate) {
        Runnable runnable = () -> {
            // The DAO value is passed on unchanged, so zero is delivered like any other rate.
            int rate = mDeathDao.mortalityRate(batchId);
            mAppExecutors.mainThread().execute(() -> mortalityRate.onMortalityLoaded(rate));
        };
        mAppExecutors.diskIO().execute(runnable);
    }

    /** Sync data */

    @Override
    public String getTable() {
        return "death";
    }

    @Override
    public List<Death> getNew() {
        // This getter and the ones below have no executor hop, so the sync layer decides which
        // thread they run on.
        return mDeathDao.getNew();
    }

    @Override
    public List<Death> getUpdated() {
        return mDeathDao.getUpdated();
    }

    @Override
    public List<Death> getLocalData() {
        return mDeathDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return mDeathDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return mDeathDao.getLastServerId();
    }

    @Override
    public void handleNewData(JSONArray jsonArray) {
        Death death;
        // Each element is parsed by Gson and copied field by field into a new Death before it is
        // inserted. An element whose JSON can't be read is printed and skipped, and the loop goes
        // on with the next one.
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                death = gson.fromJson(jsonArray.get(i).toString(), Death.class);
                Death newDeath = new Death(death.getId(), death.getBatchId(), death.getDate(),
                        death.getCount(), death.getComment(), death.getServerId(), death.getStatus(),
                        death.getLastModified());
                mDeathDao.insertDeath(newDeath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void handleModified(JSONArray jsonArray) {
        Death death;
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                death = gson.fromJson(jsonArray.get(i).toString(), Death.class);
                // The parsed server object goes to updateDeath as it is, without being rebuilt.
                mDeathDao.updateDeath(death);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void handleSynced(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Example: the element {id:"a1", serverId:42, lastModified:900} rewrites local row
                // a1 with serverId 42 and lastModified 900, and keeps its batch, date, count,
                // comment and status.
                String id = jsonArray.getJSONObject(i).getString("id");
                long serverId = jsonArray.getJSONObject(i).getLong("serverId");
                long lastModified = jsonArray.getJSONObject(i).getLong("lastModified");
                Death old = mDeathDao.getDeathById(id);
                if (old == null) {
                    continue;
                }
                Death synced = new Death(old.getId(), old.getBatchId(), old.getDate(), old.getCount(),
                        old.getComment(), serverId, old.getStatus(), lastModified);
                mDeathDao.updateDeath(synced);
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
                // Only the timestamp comes from the server; the server id stored locally is kept.
                Long lastModified = jsonArray.getJSONObject(i).getLong("lastModified");

                Death old = mDeathDao.getDeathById(id);
                if (old == null) {
                    continue;
                }
                Death updated = new Death(old.getId(), old.getBatchId(), old.getDate(), old.getCount(),
                        old.getComment(), old.getServerId(), old.getStatus(), lastModified);
                mDeathDao.updateDeath(updated);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleTrash(String[] ids) {
        // Each id is deleted first, and the trash is cleared once after the loop, so an empty
        // array only clears the trash.
        for (String id : ids) {
            mDeathDao.deleteDeathById(id);
        }

        mDeathDao.clearTrash();
    }

    /** Sync data */

    private void sync() {
        // Hands this source to the shared Sync instance as the Syncable to process.
        Sync sync = Sync.getInstance();
        sync.sync(this, false);
    }

}
