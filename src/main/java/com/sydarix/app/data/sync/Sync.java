package com.sydarix.app.data.sync;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.sydarix.app.data.local.BatchLocalDataSource;
import com.sydarix.app.data.local.DeathLocalDataSource;
import com.sydarix.app.data.local.EggsLocalDataSource;
import com.sydarix.app.data.local.ExpenseCategoriesLocalDataSource;
import com.sydarix.app.data.local.ExpenseLocalDataSource;
import com.sydarix.app.data.local.FeedingLocalDataSource;
import com.sydarix.app.data.local.SalesLocalSource;
import com.sydarix.app.data.local.VaccinationCheckLocalDataSource;
import com.sydarix.app.data.local.VaccinationLocalDataSource;
import com.sydarix.app.data.local.VaccinationScheduleLocalDataSource;
import com.sydarix.app.data.local.db.BManagerDatabase;
import com.sydarix.app.data.preferences.PreferenceUtils;
import com.sydarix.app.data.utils.ApiUtils;
import com.sydarix.app.utils.executors.AppExecutors;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

/**
 * Pushes a table's new, updated and deleted rows to the server's sync endpoint and hands the reply
 * to the table's handlers. Passes run one at a time on a background thread.
 *
 * Request body: {"table", "last_server_id", "new": [rows], "updated": [rows], "local": [rows the
 * server already holds], "trash": [server ids]}.
 * Reply: {"error", "message", "data": {"synced": [{id, serverId, lastModified}], "updates":
 * [{id, lastModified}], "new_data": [rows], "modified": [rows], "trash": [ids]}}.
 */
public class Sync {

    private static final String TAG = "Sync";

    private static Sync INSTANCE;

    private final AppExecutors mAppExecutors = new AppExecutors();

    private final Gson gson = new Gson();

    private SyncListener mListener;

    private Sync() {
    }

    public static synchronized Sync getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Sync();
        }
        return INSTANCE;
    }

    /**
     * The listener hears how the next {@link #syncAll(Context)} ends.
     */
    public Sync setListener(SyncListener listener) {
        mListener = listener;
        return this;
    }

    public void sync(Syncable<?> syncable) {
        sync(syncable, true);
    }

    /**
     * Syncs one table in the background.
     *
     * @param notify false leaves out Syncable.notifyRepository, for callers whose repository
     *               already holds the change
     */
    public void sync(Syncable<?> syncable, boolean notify) {
        mAppExecutors.diskIO().execute(() -> push(syncable, notify));
    }

    /**
     * Syncs every table, then tells the listener whether all of them went through.
     */
    public void syncAll(Context context) {
        BManagerDatabase db = BManagerDatabase.getInstance(context);
        VaccinationCheckLocalDataSource checks =
                VaccinationCheckLocalDataSource.getInstance(db.vaccinationCheckDao());
        List<Syncable<?>> tables = Arrays.asList(
                BatchLocalDataSource.Companion.getInstance(new AppExecutors(), db.batchDao()),
                DeathLocalDataSource.getInstance(new AppExecutors(), db.deathDao()),
                EggsLocalDataSource.getInstance(new AppExecutors(), db.eggsDao()),
                ExpenseCategoriesLocalDataSource.getInstance(new AppExecutors(), db.expenseCategoriesDao()),
                ExpenseLocalDataSource.Companion.getInstance(new AppExecutors(), db.expenseDao()),
                FeedingLocalDataSource.getInstance(new AppExecutors(), db.feedingDao()),
                SalesLocalSource.Companion.getInstance(new AppExecutors(), db.salesDao()),
                VaccinationScheduleLocalDataSource.getInstance(new AppExecutors(), db.vaccinationScheduleDao()),
                VaccinationLocalDataSource.getInstance(new AppExecutors(), db.vaccinationDao(), checks),
                checks);

        mAppExecutors.diskIO().execute(() -> {
            boolean synced = true;
            for (Syncable<?> table : tables) {
                synced &= push(table, true);
            }
            boolean success = synced;
            SyncListener listener = mListener;
            mAppExecutors.mainThread().execute(() -> {
                if (listener != null) {
                    if (success) listener.onSuccess();
                    else listener.onFail();
                }
            });
        });
    }

    /**
     * One pass for one table, on the calling thread. Returns false when the server could not be
     * reached or refused the pass; the rows then stay pending for the next pass.
     */
    private boolean push(Syncable<?> syncable, boolean notify) {
        try {
            JSONObject body = new JSONObject();
            body.put("table", syncable.getTable());
            body.put("last_server_id", syncable.getLastServerId());
            body.put("new", toJson(syncable.getNew()));
            body.put("updated", toJson(syncable.getUpdated()));
            body.put("local", toJson(syncable.getLocalData()));
            body.put("trash", toJson(syncable.getTrash()));

            SyncEndPoints api = (SyncEndPoints) ApiUtils.getEndPoints(SyncEndPoints.class);
            Response<String> response = api.sync(PreferenceUtils.INSTANCE.getUserToken(), body.toString()).execute();
            if (response.body() == null) {
                Log.e(TAG, syncable.getTable() + ": no reply, HTTP " + response.code());
                return false;
            }
            JSONObject reply = new JSONObject(response.body());
            if (reply.getBoolean("error")) {
                Log.e(TAG, syncable.getTable() + ": " + reply.optString("message"));
                return false;
            }

            JSONObject data = reply.getJSONObject("data");
            syncable.handleSynced(data.getJSONArray("synced"));
            syncable.handleUpdates(data.getJSONArray("updates"));
            syncable.handleNewData(data.getJSONArray("new_data"));
            syncable.handleModified(data.getJSONArray("modified"));
            JSONArray trash = data.getJSONArray("trash");
            String[] trashIds = new String[trash.length()];
            for (int i = 0; i < trash.length(); i++) {
                trashIds[i] = trash.getString(i);
            }
            syncable.handleTrash(trashIds);
            if (notify) {
                syncable.notifyRepository();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, syncable.getTable() + ": sync failed", e);
            return false;
        }
    }

    private JSONArray toJson(List<?> rows) throws org.json.JSONException {
        return new JSONArray(gson.toJson(rows == null ? new ArrayList<>() : rows));
    }
}
