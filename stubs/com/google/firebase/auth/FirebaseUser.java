// Stand-in for Firebase Authentication (com.google.firebase.auth, not served here): a signed-in
// account, whose profile name and email can be changed.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Tasks complete at once; updateEmail refuses only an email another account holds, without
 * Firebase's format and recent-sign-in checks.
 */
public class FirebaseUser {

    private final FirebaseAuth auth;
    private final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth auth, FirebaseAuth.Account account) {
        this.auth = auth;
        this.account = account;
    }

    @NonNull
    public String getUid() {
        return account.uid;
    }

    @Nullable
    public String getDisplayName() {
        synchronized (auth) {
            return account.displayName;
        }
    }

    @Nullable
    public String getEmail() {
        synchronized (auth) {
            return account.email;
        }
    }

    @NonNull
    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        synchronized (auth) {
            if (request.isDisplayNameSet()) account.displayName = request.getDisplayName();
        }
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> updateEmail(@NonNull String email) {
        return auth.changeEmail(account, email);
    }
}
