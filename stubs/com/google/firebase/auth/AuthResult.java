// Stand-in for Firebase Authentication (com.google.firebase.auth, not served here): the outcome
// of a successful sign-in or registration.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
