// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): the in-process
// document store behind FirebaseFirestore. Documents are kept per collection path as field maps;
// snapshot listeners are told of every write to their collection and delivered on the main looper.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DocumentStore {

    /** A live listener: re-reads its target after each write and delivers when the result changed. */
    abstract static class Watch implements ListenerRegistration {
        final String collectionPath;
        private boolean removed;
        private Object lastResult;
        private boolean delivered;

        Watch(String collectionPath) {
            this.collectionPath = collectionPath;
        }

        /** What the listener currently sees; compared with the last delivery to skip no-op writes. */
        abstract Object currentResult();

        abstract void deliver();

        final void refresh() {
            if (removed) return;
            Object result = currentResult();
            if (delivered && result.equals(lastResult)) return;
            delivered = true;
            lastResult = result;
            deliver();
        }

        @Override
        public void remove() {
            removed = true;
        }
    }

    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private Handler mainHandler;

    synchronized Map<String, Object> read(String collectionPath, String id) {
        LinkedHashMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        return docs == null ? null : docs.get(id);
    }

    /** Every document of one collection, as (id, fields) pairs in insertion order. */
    synchronized List<Map.Entry<String, Map<String, Object>>> readAll(String collectionPath) {
        LinkedHashMap<String, Map<String, Object>> docs = collections.get(collectionPath);
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
                out.add(new java.util.AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
            }
        }
        return out;
    }

    /** Replaces (fields != null) or removes (fields == null) one document, then wakes its watchers. */
    void write(String collectionPath, String id, Map<String, Object> fields) {
        synchronized (this) {
            LinkedHashMap<String, Map<String, Object>> docs = collections.get(collectionPath);
            if (fields != null) {
                if (docs == null) {
                    docs = new LinkedHashMap<>();
                    collections.put(collectionPath, docs);
                }
                docs.put(id, fields);
            } else if (docs != null) {
                docs.remove(id);
            }
        }
        notifyWatches(collectionPath);
    }

    void addWatch(Watch watch) {
        synchronized (this) {
            watches.add(watch);
        }
        post(watch);
    }

    private void notifyWatches(String collectionPath) {
        List<Watch> toWake = new ArrayList<>();
        synchronized (this) {
            for (Watch w : watches) {
                if (w.collectionPath.equals(collectionPath)) toWake.add(w);
            }
        }
        for (Watch w : toWake) post(w);
    }

    private void post(final Watch watch) {
        Handler handler;
        synchronized (this) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            handler = mainHandler;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                watch.refresh();
            }
        });
    }
}
