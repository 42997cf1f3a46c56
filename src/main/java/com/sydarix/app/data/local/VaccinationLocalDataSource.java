/*
 * Stores vaccinations and their completion checks through VaccinationDao and feeds both to the
 * sync engine. Screen-facing reads run the DAO query on the disk executor and post the result back
 * through the main-thread executor, choosing between the empty and loaded callbacks. Writes are
 * queued on the disk executor, and several of them also call sync(). That call pushes this table
 * and, when present, the check table held by the injected VaccinationCheckLocalDataSource. The
 * Syncable getters and handle* methods run on the caller's thread and apply server replies to
 * vaccination rows only, leaving check rows to the check source.
 */
package com.sydarix.app.data.local;

import com.google.gson.Gson;
import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.VaccinationDataSource;
import com.sydarix.app.data.local.dao.VaccinationDao;
import com.sydarix.app.data.models.Vaccination;
import com.sydarix.app.data.models.VaccinationCheck;
import com.sydarix.app.data.sync.Sync;
import com.sydarix.app.data.sync.Syncable;
import com.sydarix.app.utils.executors.AppExecutors;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Vaccination data source local.
 */

public class VaccinationLocalDataSource implements VaccinationDataSource, Syncable<Vaccination> {
    private AppExecutors mAppExecutors;
    private VaccinationDao vaccinationDao;
    /**
     * Check source that sync() pushes after this table.
     */
    private VaccinationCheckLocalDataSource vaccinationCheckLocalDataSource;

    /**
     * Single shared instance, created under a class lock with a double check; the volatile field
     * lets the unlocked first read see a fully built object.
     */
    private static volatile VaccinationLocalDataSource INSTANCE;

    private VaccinationLocalDataSource(AppExecutors appExecutor, VaccinationDao vaccinationDao,
                                       VaccinationCheckLocalDataSource vaccinationCheckLocalDataSource) {
        this.mAppExecutors = appExecutor;
        this.vaccinationDao = vaccinationDao;
        this.vaccinationCheckLocalDataSource = vaccinationCheckLocalDataSource;
    }

    /**
     * Only the first call's executors, DAO and check source are used; arguments to later calls are
     * ignored.
     */
    public static VaccinationLocalDataSource getInstance(AppExecutors appExecutors,
                                                         VaccinationDao dao,
                                                         VaccinationCheckLocalDataSource checkLocalDataSource) {
        if (INSTANCE == null) {
            synchronized (VaccinationLocalDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VaccinationLocalDataSource(appExecutors, dao, checkLocalDataSource);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Nothing to clear, because no rows are held in memory.
     */
    @Override
    public void clearCache() {
    }

    @Override
    public void listVaccinations(String batchId, BaseDataSource.DataLoadCallback<Vaccination> callback) {
        // The query runs on the disk thread and the callback on the main thread. An empty list is
        // reported through onEmptyData; otherwise the whole list goes to onDataLoaded.
        mAppExecutors.diskIO().execute(() -> {
            List<Vaccination> vaccinations = vaccinationDao.listVaccinations(batchId);

            mAppExecutors.mainThread().execute(() -> {
                if (vaccinations.isEmpty()) {
                    callback.onEmptyData();
                } else {
                    callback.onDataLoaded(vaccinations);
                }
            });
        });
    }

    @Override
    public void getCheckList(String batchId, BaseDataSource.DataLoadCallback<VaccinationCheck> callback) {
        mAppExecutors.diskIO().execute(() -> {
            // Check rows for the batch are read through vaccinationDao rather than through the
            // check data source, and are delivered the same way as in listVaccinations.
            List<VaccinationCheck> vChecks = vaccinationDao.getCheKList(batchId);

            mAppExecutors.mainThread().execute(() -> {
                if (vChecks.isEmpty()) {
                    callback.onEmptyData();
                } else {
                    callback.onDataLoaded(vChecks);
                }
            });
        });
    }

    @Override
    public void getVaccination(String batchId, String vaccinationID, BaseDataSource.DataItemCallback<Vaccination> callback) {
        mAppExecutors.diskIO().execute(() -> {
           // The row is looked up by vaccinationID alone, and a null result becomes
           // onDataItemNotAvailable on the main thread.
           Vaccination vaccination = vaccinationDao.getVaccinationById(vaccinationID);

           mAppExecutors.mainThread().execute(() -> {
               if (vaccination != null) {
                   callback.onDataItemLoaded(vaccination);
               } else {
                   callback.onDataItemNotAvailable();
               }
           });
        });
    }

    @Override
    public void observeVaccination(BaseDataSource.DataLoadCallback<Vaccination> callback, String batchId) {
        // not implemented
    }

    @Override
    public void observeCheckList(String batchId, BaseDataSource.DataLoadCallback<VaccinationCheck> callback) {
        // not implemented
    }

    @Override
    public void createVaccination(Vaccination vaccination) {
        mAppExecutors.diskIO().execute(() -> vaccinationDao.insertVaccination(vaccination));
        sync();
    }

    @Override
    public void updateVaccination(Vaccination vaccination) {
        mAppExecutors.diskIO().execute(() -> vaccinationDao.updateVaccination(vaccination));
        sync();
    }

    @Override
    public void deleteVaccinations(String batchId, String id) {
        mAppExecutors.diskIO().execute(() -> vaccinationDao.deleteVaccination(id));
    }

    @Override
    public void deleteAllVaccinations() {
        mAppExecutors.diskIO().execute(() -> vaccinationDao.deleteAllVaccinations());
        sync();
    }

    @Override
    public void deleteScheduleItems(String scheduleId) {
        mAppExecutors.diskIO().execute(() -> vaccinationDao.deleteScheduleItems(scheduleId));
    }

    @Override
    public void deleteAllChecks(String batchId) {
        mAppExecutors.diskIO().execute(() -> vaccinationDao.deleteAllChecks(batchId));
    }

    @Override
    public void addToComplete(String batchId, Vaccination vaccination) {
        mAppExecutors.diskIO().execute(() -> {
            // The new check marks this vaccination as done for the batch. It gets a random UUID as
            // its id, copies the schedule and vaccination ids from the vaccination, and has status
            // "normal". Its serverId and lastModified start at 0; handleSynced in the check source
            // is the shown code that replaces them from a reply.
            VaccinationCheck check = new VaccinationCheck(
                    UUID.randomUUID().toString(),
                    batchId,
                    vaccination.getScheduleId(),
                    vaccination.getId(),
                    0,
                    "normal",
                    0
            );

            vaccinationDao.addToComplete(check);
            // sync() runs on the disk thread after the insert, so the new check is stored before
            // the check table is pushed.
            sync();
        });
    }

    @Override
    public void removeFromComplete(String batchId, Vaccination vaccination) {
        mAppExecutors.diskIO().execute(() -> {
            // The row is removed by the batch and the vaccination's id, not by a check id.
            vaccinationDao.removeFromComplete(batchId, vaccination.getId());
            // As in addToComplete, the sync follows the delete on the same disk thread.
            sync();
        });
    }

    @Override
    public void addCheckItem(VaccinationCheck check) {
        // Stores the given check unchanged, keeping its own id, server id and status, through the
        // same DAO insert that addToComplete uses; no sync is started here.
        mAppExecutors.diskIO().execute(() -> vaccinationDao.addToComplete(check));
    }

    /**
     * These are empty hooks, so nothing is notified or reloaded from this source.
     */
    @Override
    public void notifyRepository() {
    }

    @Override
    public void refreshVaccinations() {
    }

    @Override
    public String getTable() {
        // Table name reported to the sync code for vaccination rows.
        return "vaccination";
    }

    private void sync() {
        // This table is pushed before the check table.
        Sync.getInstance().sync(this);
        // The check source can be null because getInstance stores whatever it was given; in that
        // case only vaccinations are pushed.
        if (vaccinationCheckLocalDataSource != null) {
            Sync.getInstance().sync(vaccinationCheckLocalDataSource);
        }
    }

    @Override
    public List<Vaccination> getNew() {
        // The Syncable getters call the DAO on the caller's thread; unlike the reads above, they
        // do not switch to the disk executor.
        return vaccinationDao.getNew();
    }

    @Override
    public List<Vaccination> getUpdated() {
        return vaccinationDao.getUpdated();
    }

    @Override
    public List<Vaccination> getLocalData() {
        return vaccinationDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return vaccinationDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return vaccinationDao.getLastServerId();
    }

    @Override
    public void handleNewData(JSONArray array) {
        Gson gson = new Gson();

        for (int i = 0; i < array.length(); i++) {
            try {
                // Each element is parsed by Gson, then rebuilt from only these eleven values,
                // including the recurrence flag, before insert. A JSONException from array.get
                // skips just this element, while Gson's unchecked JsonSyntaxException is not
                // caught and ends the loop.
                Vaccination vaccination = gson.fromJson(array.get(i).toString(), Vaccination.class);

                Vaccination localVaccination = new Vaccination(
                        vaccination.getId(),
                        vaccination.getScheduleId(),
                        vaccination.getAge(),
                        vaccination.getThenEvery(),
                        vaccination.getInfection(),
                        vaccination.getVaccine(),
                        vaccination.getMethod(),
                        vaccination.isRecurrent(),
                        vaccination.getServerId(),
                        vaccination.getStatus(),
                        vaccination.getLastModified()
                );

                vaccinationDao.insertVaccination(localVaccination);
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
                Vaccination vaccination = gson.fromJson(array.get(i).toString(), Vaccination.class);

                // The parsed object is written without a rebuild, so every field Gson filled
                // reaches the update.
                vaccinationDao.updateVaccination(vaccination);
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

                // Replies for vaccinations that are no longer stored locally are skipped.
                Vaccination dbVaccination = vaccinationDao.getVaccinationById(id);
                if (dbVaccination == null) {
                    continue;
                }

                // Server id and last-modified come from the reply, and the other nine values from
                // the stored row. For example, a stored serverId 0 with a reply of serverId 42 and
                // lastModified 7 becomes 42 and 7.
                Vaccination vaccination = new Vaccination(
                        dbVaccination.getId(),
                        dbVaccination.getScheduleId(),
                        dbVaccination.getAge(),
                        dbVaccination.getThenEvery(),
                        dbVaccination.getInfection(),
                        dbVaccination.getVaccine(),
                        dbVaccination.getMethod(),
                        dbVaccination.isRecurrent(),
                        serverId,
                        dbVaccination.getStatus(),
                        lastModified
                );

                vaccinationDao.updateVaccination(vaccination);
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

                Vaccination dbVaccination = vaccinationDao.getVaccinationById(id);
                if (dbVaccination == null) {
                    continue;
                }

                // Only lastModified is taken from the reply; the stored serverId and all other
                // values are kept.
                Vaccination vaccination = new Vaccination(
                        dbVaccination.getId(),
                        dbVaccination.getScheduleId(),
                        dbVaccination.getAge(),
                        dbVaccination.getThenEvery(),
                        dbVaccination.getInfection(),
                        dbVaccination.getVaccine(),
                        dbVaccination.getMethod(),
                        dbVaccination.isRecurrent(),
                        dbVaccination.getServerId(),
                        dbVaccination.getStatus(),
                        lastModified
                );

                vaccinationDao.updateVaccination(vaccination);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleTrash(String[] ids) {
        for (String id : ids) {
            // Each listed vaccination is deleted, then clearTrash runs once after the loop, even
            // when the array is empty; check rows are not touched here.
            vaccinationDao.deleteVaccination(id);
        }

        vaccinationDao.clearTrash();
    }
}
