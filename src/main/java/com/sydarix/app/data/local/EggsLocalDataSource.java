/*
 * Keeps egg collection records per batch in the local database and feeds them to the app and to
 * the sync layer. App-facing calls queue their DAO work on the disk executor and post results to
 * the main thread through callbacks. Save, update and single-item delete then start a sync pass
 * from inside the same disk task, after the DAO call has returned. The sync getters and handle
 * methods call the DAO directly on the calling thread. They rebuild local rows from server
 * replies, and in acknowledgements only the server id and last-modified values are taken from the
 * server.
 */
package com.sydarix.app.data.local;

import com.google.gson.Gson;
import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.EggsDataSource;
import com.sydarix.app.data.local.dao.EggsDao;
import com.sydarix.app.data.models.EggCount;
import com.sydarix.app.data.models.Eggs;
import com.sydarix.app.data.sync.Sync;
import com.sydarix.app.data.sync.Syncable;
import com.sydarix.app.utils.executors.AppExecutors;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EggsLocalDataSource implements Syncable<Eggs>, EggsDataSource {

    private static final String TAG = EggsLocalDataSource.class.getSimpleName();

    /**
     * The shared instance, built lazily by getInstance and reset by destroyInstance. It is
     * volatile, so writes made on one thread are seen on other threads.
     */
    private static volatile EggsLocalDataSource INSTANCE;

    private AppExecutors mAppExecutors;
    private EggsDao mEggsDao;

    private EggsLocalDataSource(AppExecutors appExecutors, EggsDao eggsDao) {
        mEggsDao = eggsDao;
        mAppExecutors = appExecutors;
    }

    /**
     * Only the first call's executors and DAO are used. Later arguments are ignored until
     * destroyInstance clears the field.
     */
    public static EggsLocalDataSource getInstance(AppExecutors appExecutors, EggsDao eggsDao) {
        if (INSTANCE == null) {
            INSTANCE = new EggsLocalDataSource(appExecutors, eggsDao);
        }
        return INSTANCE;
    }

    /**
     * After this call, the next getInstance builds a new instance from the arguments it is given.
     */
    public static void destroyInstance() {
        INSTANCE = null;
    }

    @Override
    public void getAll(final String batchId, final BaseDataSource.DataLoadCallback<Eggs> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The list is read on the disk thread and held in a final local, so the
                // main-thread Runnable can capture it.
                final List<Eggs> eggs = mEggsDao.getAllEggs(batchId);
                mAppExecutors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A list with no entries goes to onEmptyData, and any list with one or
                        // more entries goes to onDataLoaded.
                        if (eggs.size() > 0) {
                            callback.onDataLoaded(eggs);
                        } else {
                            callback.onEmptyData();
                        }
                    }
                });
            }
        };

        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void getOne(final String id, String s1, final BaseDataSource.DataItemCallback<Eggs> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Eggs eggs = mEggsDao.getEggsById(id);
                mAppExecutors.mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A null result from the DAO becomes onDataItemNotAvailable.
                        if (eggs != null) {
                            callback.onDataItemLoaded(eggs);
                        } else {
                            callback.onDataItemNotAvailable();
                        }
                    }
                });
            }
        };
        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void observeData(BaseDataSource.DataLoadCallback<Eggs> callback, String... params) {

    }

    @Override
    public void refreshData() {

    }

    @Override
    public void saveData(final Eggs data) {
        // The insert and the sync run in the same disk task, so the sync starts only after
        // insertEggs has returned.
        Runnable runnable = () -> {
            mEggsDao.insertEggs(data);
            sync();
        };

        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void updateData(final Eggs data) {
        Runnable runnable = () -> {
            // The update is written through insertEggs, the same DAO call that saveData uses, and
            // it is then followed by a sync.
            mEggsDao.insertEggs(data);
            sync();
        };

        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void deleteAllData(String batchId) {
        // Clears the batch without starting a sync, whereas deleteDataItem below does start one.
        Runnable runnable = () -> mEggsDao.deleteEggs(batchId);
        mAppExecutors.diskIO().execute(runnable);
    }

    @Override
    public void deleteDataItem(Eggs data, String s1) {
        Runnable runnable = () -> {
            mEggsDao.deleteEggsById(data.getId());
            sync();
        };
        mAppExecutors.diskIO().execute(runnable);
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
    public void getTotalEggs(String batchId, OnEggsTotal onEggsTotal) {
        Runnable runnable = () -> {
            // Read on the disk thread and delivered on the main thread.
            final EggCount eggCount = mEggsDao.totalEggs(batchId);
            mAppExecutors.mainThread().execute(() -> {
                // When the DAO returns null, onTotal is not called at all, so the caller gets no
                // callback in that case.
                if (eggCount != null) {
                    onEggsTotal.onTotal(eggCount);
                }
            });
        };

        mAppExecutors.diskIO().execute(runnable);
    }

    /** Sync **/

    @Override
    public String getTable() {
        // Table name this source reports to the sync layer.
        return "eggs";
    }

    @Override
    public List<Eggs> getNew() {
        // This getter and the ones after it return DAO results synchronously, with no executor
        // involved.
        return mEggsDao.getNew();
    }

    @Override
    public List<Eggs> getUpdated() {
        return mEggsDao.getUpdated();
    }

    @Override
    public List<Eggs> getLocalData() {
        return mEggsDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return mEggsDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return mEggsDao.getLastServerId();
    }

    @Override
    public void handleNewData(JSONArray jsonArray) {
        Eggs eggs;
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Gson parses the element, and its fields are copied into a new Eggs in
                // constructor order before the insert. A JSONException skips only that element.
                eggs = gson.fromJson(jsonArray.get(i).toString(), Eggs.class);
                Eggs newEggs = new Eggs(eggs.getId(), eggs.getBatchId(), eggs.getDate(), eggs.getEggs(), eggs.getDamage(),
                        eggs.getCount(), eggs.getServerId(), eggs.getStatus(), eggs.getLastModified());
                mEggsDao.insertEggs(newEggs);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleModified(JSONArray jsonArray) {
        Eggs eggs;
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                eggs = gson.fromJson(jsonArray.get(i).toString(), Eggs.class);
                // The server's parsed object is written through updateEggs without being rebuilt.
                mEggsDao.updateEggs(eggs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleSynced(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Example: {id:"e7", serverId:15, lastModified:300} updates local row e7 to
                // serverId 15 and lastModified 300. Its date, eggs, damage, count and status stay
                // as they were.
                String id = jsonArray.getJSONObject(i).getString("id");
                long serverId = jsonArray.getJSONObject(i).getLong("serverId");
                long lastModified = jsonArray.getJSONObject(i).getLong("lastModified");
                Eggs old = mEggsDao.getEggsById(id);
                // An acknowledgement for an id that has no local row is skipped.
                if (old == null) {
                    continue;
                }
                Eggs eggs = new Eggs(old.getId(), old.getBatchId(), old.getDate(), old.getEggs(), old.getDamage(),
                        old.getCount(), serverId, old.getStatus(), lastModified);
                mEggsDao.updateEggs(eggs);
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
                // Only lastModified is taken from the server here; the local server id is kept.
                Long lastModified = jsonArray.getJSONObject(i).getLong("lastModified");

                Eggs old = mEggsDao.getEggsById(id);
                if (old == null) {
                    continue;
                }
                Eggs eggs = new Eggs(old.getId(), old.getBatchId(), old.getDate(), old.getEggs(), old.getDamage(),
                        old.getCount(), old.getServerId(), old.getStatus(), lastModified);
                mEggsDao.updateEggs(eggs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void handleTrash(String[] ids) {
        // The ids are deleted one by one, and then the trash is cleared once, even when the array
        // is empty.
        for (String id : ids) {
            mEggsDao.deleteEggsById(id);
        }

        mEggsDao.clearTrash();
    }

    private void sync() {
        // Passes this source to the shared Sync instance as the Syncable to process.
        Sync sync = Sync.getInstance();
        sync.sync(this, false);
    }
}
