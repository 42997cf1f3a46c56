// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): a collection (or
// sub-collection) of the in-process store; as a Query it reads all its documents.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(DocumentStore store, String path) {
        super(store, path);
    }

    @NonNull
    public String getId() {
        return collectionPath.substring(collectionPath.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return collectionPath;
    }

    /** The document with this id (which need not exist yet). */
    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(store, collectionPath, PathUtil.checkSegment(documentPath, "document"));
    }

    /** A new document with a random 20-character id. */
    @NonNull
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return document(id.toString());
    }
}
