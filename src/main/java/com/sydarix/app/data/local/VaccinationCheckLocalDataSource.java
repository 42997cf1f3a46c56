/*
 * Moves vaccination check rows between VaccinationCheckDao and the sync engine, and offers no
 * screen-facing read path. The getters hand new, updated, local and trashed rows and the last
 * server id to the caller. The handle* methods apply server replies one array element at a time.
 * The class holds no executors, so every method runs directly on the caller's thread, and its only
 * state is the shared instance and its DAO.
 */
package com.sydarix.app.data.local;

import com.google.gson.Gson;
import com.sydarix.app.data.local.dao.VaccinationCheckDao;
import com.sydarix.app.data.models.VaccinationCheck;
import com.sydarix.app.data.sync.Syncable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class VaccinationCheckLocalDataSource implements Syncable<VaccinationCheck> {

    /**
     * Volatile, so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile VaccinationCheckLocalDataSource INSTANCE;
    private VaccinationCheckDao vaccinationCheckDao;

    private VaccinationCheckLocalDataSource(VaccinationCheckDao dao) {
        vaccinationCheckDao = dao;
    }

    /**
     * Double-checked creation: the first caller's DAO is kept, and later arguments are ignored.
     */
    public static VaccinationCheckLocalDataSource getInstance(VaccinationCheckDao dao) {
        if (INSTANCE == null) {
            synchronized (VaccinationLocalDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VaccinationCheckLocalDataSource(dao);
                }
            }
        }

        return INSTANCE;
    }

    @Override
    public List<VaccinationCheck> getNew() {
        return vaccinationCheckDao.getNew();
    }

    @Override
    public List<VaccinationCheck> getUpdated() {
        return vaccinationCheckDao.getUpdated();
    }

    @Override
    public List<VaccinationCheck> getLocalData() {
        return vaccinationCheckDao.getLocal();
    }

    @Override
    public List<Long> getTrash() {
        return vaccinationCheckDao.getTrash();
    }

    @Override
    public long getLastServerId() {
        return vaccinationCheckDao.getLastServerId();
    }

    @Override
    public void handleNewData(JSONArray array) {
        Gson gson = new Gson();

        for (int i = 0; i < array.length(); i++) {
            try {
                // Each element is parsed by Gson, then rebuilt from only these seven values before
                // insert. A JSONException from array.get skips just this element, while Gson's
                // unchecked JsonSyntaxException is not caught and ends the loop.
                VaccinationCheck check = gson.fromJson(array.get(i).toString(), VaccinationCheck.class);

                VaccinationCheck localCheck = new VaccinationCheck(
                        check.getId(),
                        check.getBatchId(),
                        check.getScheduleId(),
                        check.getVaccinationId(),
                        check.getServerId(),
                        check.getStatus(),
                        check.getLastModified()
                );

                vaccinationCheckDao.insertCheck(localCheck);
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
                VaccinationCheck check = gson.fromJson(array.get(i).toString(), VaccinationCheck.class);

                // The parsed check is stored as is, unlike handleNewData, which rebuilds it first.
                vaccinationCheckDao.updateCheck(check);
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

                VaccinationCheck checkFromDB = vaccinationCheckDao.getChecksById(id);

                // If the local row is missing, this entry is skipped and entries after this one
                // are still applied.
                if (checkFromDB == null) {
                    continue;
                }

                // Server id and last-modified come from the reply; batch, schedule, vaccination
                // and status are kept from the stored row. For example, a stored check with
                // serverId 0 and a reply carrying serverId 42 and lastModified 7 ends with 42 and
                // 7.
                VaccinationCheck vaccinationCheck = new VaccinationCheck(
                        checkFromDB.getId(),
                        checkFromDB.getBatchId(),
                        checkFromDB.getScheduleId(),
                        checkFromDB.getVaccinationId(),
                        serverId,
                        checkFromDB.getStatus(),
                        lastModified
                );

                vaccinationCheckDao.updateCheck(vaccinationCheck);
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

                VaccinationCheck checkFromDB = vaccinationCheckDao.getChecksById(id);

                if (checkFromDB == null) {
                    continue;
                }

                // Only lastModified changes here; the stored serverId is kept, and missing rows
                // are skipped as in handleSynced.
                VaccinationCheck vaccinationCheck = new VaccinationCheck(
                        checkFromDB.getId(),
                        checkFromDB.getBatchId(),
                        checkFromDB.getScheduleId(),
                        checkFromDB.getVaccinationId(),
                        checkFromDB.getServerId(),
                        checkFromDB.getStatus(),
                        lastModified
                );

                vaccinationCheckDao.updateCheck(vaccinationCheck);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleTrash(String[] ids) {
        // Rows are deleted one id at a time, then clearTrash runs once, even for an empty array.
        for (String id : ids) {
            vaccinationCheckDao.deleteCheckById(id);
        }

        vaccinationCheckDao.clearTrash();
    }

    @Override
    public String getTable() {
        // Table name this source reports to the sync code.
        return "vaccination_check";
    }

    @Override
    public void notifyRepository() {
    }
}
