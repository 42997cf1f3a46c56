/*
 * Keeps vaccination schedules in a local database through a DAO, serving both the app's data layer
 * and a synchronization process. Reads run on the disk executor and hand their result to a
 * callback on the main thread. Writes are queued on the disk executor, and the caller then asks
 * the shared Sync instance to sync this source. The Syncable methods call the DAO directly on the
 * calling thread: they report new, updated and trashed rows, and they apply server responses,
 * stamping the farm id from preferences onto the rows they rebuild.
 */
package com.sydarix.app.data.local;

import android.util.Log;

import com.google.gson.Gson;
import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.VaccinationScheduleDataSource;
import com.sydarix.app.data.local.dao.VaccinationScheduleDao;
import com.sydarix.app.data.models.VaccinationSchedule;
import com.sydarix.app.data.preferences.PreferenceUtils;
import com.sydarix.app.data.sync.Sync;
import com.sydarix.app.data.sync.Syncable;
import com.sydarix.app.utils.executors.AppExecutors;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class VaccinationScheduleLocalDataSource implements VaccinationScheduleDataSource, Syncable<VaccinationSchedule> {

    private static final String TAG = VaccinationScheduleDataSource.class.getSimpleName();
    /**
     * Volatile so that a thread reading it outside the lock sees a fully constructed instance.
     */
    private static volatile VaccinationScheduleLocalDataSource INSTANCE;

    private VaccinationScheduleDao vaccinationScheduleDao;
    private AppExecutors mAppExecutors;

    private VaccinationScheduleLocalDataSource(AppExecutors appExecutors, VaccinationScheduleDao vaccinationScheduleDao) {
        mAppExecutors = appExecutors;
        this.vaccinationScheduleDao = vaccinationScheduleDao;
    }

    /**
     * The arguments are used only by the first call that creates the instance; later calls return
     * that instance and ignore what they are given.
     */
    public static VaccinationScheduleLocalDataSource getInstance(AppExecutors appExecutors, VaccinationScheduleDao vaccinationScheduleDao) {

        if(INSTANCE == null){
            synchronized (VaccinationLocalDataSource.class){
                // Checked again inside the lock so that two threads that both saw null before
                // locking still create only one instance.
                if(INSTANCE == null){
                    INSTANCE = new VaccinationScheduleLocalDataSource(appExecutors, vaccinationScheduleDao);
                }
            }
        }

        return INSTANCE;

    }

    @Override
    public void getAllSchedules(String farmId, BaseDataSource.DataLoadCallback<VaccinationSchedule> callback) {

        // The query runs off the main thread, and its result is posted back to the main thread so
        // that callbacks can safely touch the UI.
        mAppExecutors.diskIO().execute(() -> {
            List<VaccinationSchedule> schedules = vaccinationScheduleDao.listSchedules();
            mAppExecutors.mainThread().execute(() -> {
                // An empty list from the DAO is reported through onEmptyData, not as a loaded
                // empty list.
                if(schedules.size() > 0){
                    callback.onDataLoaded(schedules);
                } else {
                    callback.onEmptyData();
                }

            });
        });

    }

    @Override
    public void observeSchedule(BaseDataSource.DataLoadCallback<VaccinationSchedule> callback, String farmId) {

    }

    @Override
    public void getSchedule(String id, String farmId, BaseDataSource.DataItemCallback<VaccinationSchedule> callback) {

        mAppExecutors.diskIO().execute(() -> {
            VaccinationSchedule savedSchedule =  vaccinationScheduleDao.getSchedulesById(id);
            mAppExecutors.mainThread().execute(() -> {
                // A null result from the DAO means no row has that id.
                if(savedSchedule != null){
                    callback.onDataItemLoaded(savedSchedule);
                } else {
                    callback.onDataItemNotAvailable();
                }
            });
        });

    }

    @Override
    public void saveSchedule(VaccinationSchedule schedule) {
        mAppExecutors.diskIO().execute(() -> {
            vaccinationScheduleDao.insertSchedule(schedule);
        });

        // Runs on the caller's thread right after the insert is queued, and does not wait for the
        // insert task to finish.
        sync();
    }

    @Override
    public void updateSchedule(VaccinationSchedule schedule) {
        mAppExecutors.diskIO().execute(() -> {
            vaccinationScheduleDao.updateSchedule(schedule);
        });

        sync();
    }

    @Override
    public void deleteAllSchedules(String farmId) {
        mAppExecutors.diskIO().execute(() -> {

        });
    }

    @Override
    public void deleteSchedule(String id, String farmId) {
        mAppExecutors.diskIO().execute(() -> {
            // Both deletes run in one disk task, so the schedule row is removed before its items.
            vaccinationScheduleDao.deleteScheduleById(id);
            vaccinationScheduleDao.deleteScheduleItems(id);
        });

        sync();
    }

    @Override
    public void refreshData() {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public List<VaccinationSchedule> getNew() {
        // No executor is used here: the query runs on whichever thread calls this, as do the other
        // Syncable queries below.
        return vaccinationScheduleDao.getNew();
    }

    @Override
    public List<VaccinationSchedule> getUpdated() {
        return vaccinationScheduleDao.getUpdated();
    }

    @Override
    public List<VaccinationSchedule> getLocalData() {
        return vaccinationScheduleDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return vaccinationScheduleDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return vaccinationScheduleDao.getLastServerId();
    }

    @Override
    public void handleNewData(JSONArray data){

        Gson gson = new Gson();

        // A JSONException from reading an element is printed, and only that element is skipped;
        // the loop continues with the next one.
        for(int i = 0; i < data.length(); i++){
            try {
                VaccinationSchedule obj = gson.fromJson(data.get(i).toString(), VaccinationSchedule.class);
                String id = obj.getId();
                String userId = obj.getUserId();
                String title = obj.getTitle();
                String description = obj.getDescription();
                String publicity = obj.getPublicity();
                long serverId = obj.getServerId();
                String status = obj.getStatus();
                long lastModified = obj.getLastModified();
                // The farm id comes from the current preference value, not from the server
                // payload.
                String farmId = PreferenceUtils.INSTANCE.getFarmId();

                VaccinationSchedule savedSchedule = new VaccinationSchedule(id, userId, title, description, publicity, serverId, status, lastModified, farmId);
                Log.d(TAG, "handleNewData: " + obj.getId());
                // Each element becomes one insert, so an array of three elements causes three DAO
                // inserts.
                vaccinationScheduleDao.insertSchedule(savedSchedule);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void handleModified(JSONArray data) {

        Gson gson = new Gson();

        for(int i = 0; i < data.length(); i++){
            try {
                VaccinationSchedule obj = gson.fromJson(data.get(i).toString(), VaccinationSchedule.class);

                // Unlike handleNewData, the parsed object is written as it stands, without
                // replacing its farm id from preferences.
                vaccinationScheduleDao.updateSchedule(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void handleSynced(JSONArray data) {
        for(int i = 0; i < data.length(); i++){

            try {
                // Each element must have id, serverId and lastModified. If any is missing,
                // getString or getLong throws, and that element is skipped.
                String id = data.getJSONObject(i).getString("id");
                long serverId = data.getJSONObject(i).getLong("serverId");
                long lastModified = data.getJSONObject(i).getLong("lastModified");

                VaccinationSchedule e = vaccinationScheduleDao.getSchedulesById(id);
                // The server confirmed an id that is not stored locally, so there is nothing to
                // update.
                if (e == null) continue;
                // Keeps the local content and takes serverId and lastModified from the response.
                // For example, a local row with serverId 0, answered with serverId 42, is saved
                // with 42.
                VaccinationSchedule u = new VaccinationSchedule(e.getId(), e.getUserId(), e.getTitle(), e.getDescription(), e.getPublicity(), serverId, e.getStatus(), lastModified, PreferenceUtils.INSTANCE.getFarmId());
                vaccinationScheduleDao.updateSchedule(u);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void handleUpdates(JSONArray data) {

        for(int i = 0; i < data.length(); i++){
            try {
                String id = data.getJSONObject(i).getString("id");
                // Only lastModified is read; serverId is kept from the local row.
                Long lastModified = data.getJSONObject(i).getLong("lastModified");

                VaccinationSchedule e = vaccinationScheduleDao.getSchedulesById(id);
                if (e == null) continue;
                VaccinationSchedule u = new VaccinationSchedule(e.getId(), e.getUserId(), e.getTitle(),e.getDescription(), e.getPublicity(), e.getServerId(), e.getStatus(), lastModified, PreferenceUtils.INSTANCE.getFarmId());
                vaccinationScheduleDao.updateSchedule(u);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void handleTrash(String[] ids) {
        for(String id: ids){
            // Each id is deleted on its own; with an empty array, only clearTrash runs.
            vaccinationScheduleDao.deleteScheduleById(id);
        }
        // Called once, after every listed id has been deleted.
        vaccinationScheduleDao.clearTrash();
    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void notifyRepository() {

    }

    @Override
    public void useSchedule(String farmId, VaccinationSchedule schedule) {
        mAppExecutors.diskIO().execute(() -> {
            // Only the schedule's id is passed to the DAO together with the farm id.
            vaccinationScheduleDao.useSchedule(farmId, schedule.getId());
        });
    }

    @Override
    public void removeSchedule(String farmId, String scheduleId) {
        Log.d(TAG, "removeSchedule: Remove schedule");
        mAppExecutors.diskIO().execute(() -> {
            vaccinationScheduleDao.removeSchedule(farmId, scheduleId);
            mAppExecutors.mainThread().execute(() -> {

            });
        });

    }

    private void sync(){
        // Passes this source to the shared Sync singleton, which uses the Syncable methods above.
        Sync.getInstance().sync(this);
    }

    @Override
    public String getTable() {
        return "vaccination_schedule";
    }
}
