// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): one document as
// read at one moment; it may not exist, and then toObject() and getData() give null.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    final Map<String, Object> fields;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    @NonNull
    public String getId() {
        return reference.getId();
    }

    @NonNull
    public DocumentReference getReference() {
        return reference;
    }

    @NonNull
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.CONFIRMED;
    }

    /** The document's fields (a copy), or null if it does not exist. */
    @Nullable
    public Map<String, Object> getData() {
        return fields == null ? null : new LinkedHashMap<>(fields);
    }

    /** A new valueType object with its properties set from the document, or null if it does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return fields == null ? null : FieldMapper.toObject(fields, valueType);
    }
}
