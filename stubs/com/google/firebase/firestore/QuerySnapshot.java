// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): the documents a
// query matched at one moment, in query order.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents = new ArrayList<>();

    QuerySnapshot(Query query, List<Map.Entry<String, Map<String, Object>>> results) {
        for (Map.Entry<String, Map<String, Object>> r : results) {
            documents.add(new QueryDocumentSnapshot(
                    new DocumentReference(query.store, query.collectionPath, r.getKey()), r.getValue()));
        }
    }

    @NonNull
    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<DocumentSnapshot>(documents);
    }

    @NonNull
    public SnapshotMetadata getMetadata() {
        return SnapshotMetadata.CONFIRMED;
    }

    public int size() {
        return documents.size();
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    /** Every document as a new clazz object, in query order. */
    @NonNull
    public <T> List<T> toObjects(@NonNull Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : documents) out.add(d.toObject(clazz));
        return out;
    }

    @NonNull
    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
