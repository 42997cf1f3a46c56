// Stand-in for Cloud Firestore (com.google.firebase.firestore, not served here): a failed read or
// write, with the reason as a code.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class FirebaseFirestoreException extends Exception {

    public enum Code {
        NOT_FOUND,
        INVALID_ARGUMENT
    }

    private final Code code;

    public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code) {
        super(detailMessage);
        this.code = code;
    }

    @NonNull
    public Code getCode() {
        return code;
    }
}
