/*
 * Contract for a local table that can be synced: it reports new, updated, local and trashed rows,
 * its table name and last server id, and applies server JSON results.
 */
package com.sydarix.app.data.sync;

import java.util.List;

import org.json.JSONArray;

public interface Syncable<T> {

    List<T> getNew();

    List<T> getUpdated();

    List<T> getLocalData();

    List<Long> getTrash();

    String getTable();

    long getLastServerId();

    void handleNewData(JSONArray new_data);

    void handleUpdates(JSONArray updates);

    void handleSynced(JSONArray synced);

    void handleModified(JSONArray modified);

    void handleTrash(String[] trash_server_ids);

    void notifyRepository();
}
