/*
 * Two no-argument callbacks report a sync's success or failure, with no error detail.
 */
package com.sydarix.app.data.sync;

public interface SyncListener {
    void onSuccess();
    void onFail();
}
