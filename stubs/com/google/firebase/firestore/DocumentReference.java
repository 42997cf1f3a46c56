// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): one document of
// the in-process store: read, replaced, updated field by field, deleted and listened to.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final DocumentStore store;
    private final String collectionPath;
    private final String id;

    DocumentReference(DocumentStore store, String collectionPath, String id) {
        this.store = store;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getPath() {
        return collectionPath + "/" + id;
    }

    /** A sub-collection of this document (it outlives the document, as in Firestore). */
    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(store, getPath() + "/" + PathUtil.checkSegment(collectionPath, "collection"));
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    @NonNull
    public Task<DocumentSnapshot> get(@NonNull Source source) {
        return get();
    }

    /** Replaces the whole document with the properties of data (an object or a map). */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        store.write(collectionPath, id, FieldMapper.toFields(data));
        return Tasks.forResult(null);
    }

    /** Sets the properties of data; with SetOptions.merge() the document's other fields stay. */
    @NonNull
    public Task<Void> set(@NonNull Object data, @NonNull SetOptions options) {
        synchronized (store) {
            Map<String, Object> current = store.read(collectionPath, id);
            Map<String, Object> merged = current == null ? new LinkedHashMap<>() : new LinkedHashMap<>(current);
            merged.putAll(FieldMapper.toFields(data));
            store.write(collectionPath, id, merged);
        }
        return Tasks.forResult(null);
    }

    /** Sets the given fields (and more: field, value, field, value...) of an existing document. */
    @NonNull
    public Task<Void> update(@NonNull String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            changes.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(changes);
    }

    /** Sets the given fields of an existing document; fails with NOT_FOUND when it does not exist. */
    @NonNull
    public Task<Void> update(@NonNull Map<String, Object> data) {
        synchronized (store) {
            Map<String, Object> current = store.read(collectionPath, id);
            if (current == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + getPath(), FirebaseFirestoreException.Code.NOT_FOUND));
            }
            Map<String, Object> updated = new LinkedHashMap<>(current);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Object v = e.getValue();
                updated.put(e.getKey(), v instanceof FieldValue
                        ? ((FieldValue) v).applyTo(current.get(e.getKey()))
                        : FieldMapper.toStored(v));
            }
            store.write(collectionPath, id, updated);
        }
        return Tasks.forResult(null);
    }

    /** Removes the document (its sub-collections stay); succeeds whether or not it existed. */
    @NonNull
    public Task<Void> delete() {
        store.write(collectionPath, id, null);
        return Tasks.forResult(null);
    }

    /** Calls listener with the document now (on the main looper) and after every change to it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull final EventListener<DocumentSnapshot> listener) {
        DocumentStore.Watch watch = new DocumentStore.Watch(collectionPath) {
            private Map<String, Object> fields;

            @Override
            Object currentResult() {
                fields = store.read(collectionPath, id);
                return fields == null ? Collections.emptyList() : fields;
            }

            @Override
            void deliver() {
                listener.onEvent(new DocumentSnapshot(DocumentReference.this, fields), null);
            }
        };
        store.addWatch(watch);
        return watch;
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, store.read(collectionPath, id));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
