// Stand-in for Firebase Authentication (com.google.firebase.auth, not served here): a plain
// email/password sign-in service whose accounts are kept in this process.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    /** One registered account. */
    static final class Account {
        final String uid;
        String email;
        String password;
        String displayName;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }

    private static FirebaseAuth instance;

    /** Accounts by lower-cased email. */
    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The signed-in user, or null. */
    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Registers an account and signs it in; fails if the email is taken or the password is under 6 characters. */
    @NonNull
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. Password should be at least 6 characters."));
        }
        if (accounts.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        Account account = new Account(UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(key(email), account);
        return signedIn(account);
    }

    /** Signs in; fails for an unknown email or a wrong password. */
    @NonNull
    public synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        Account account = accounts.get(key(email));
        if (account == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this email. The user may have been deleted."));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(account);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Stands for sending a reset link: succeeds for a registered email, fails otherwise. */
    @NonNull
    public synchronized Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!accounts.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this email. The user may have been deleted."));
        }
        return Tasks.forResult(null);
    }

    /** Moves an account to a new email; fails if another account has it. */
    synchronized Task<Void> changeEmail(Account account, String email) {
        Account other = accounts.get(key(email));
        if (other != null && other != account) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        accounts.remove(key(account.email));
        account.email = email;
        accounts.put(key(email), account);
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(Account account) {
        final FirebaseUser user = new FirebaseUser(this, account);
        currentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
