/*
 * Implements the user data source on top of Firebase Authentication and a Firestore collection
 * named "users". Each auth call (sign-in, account creation, profile or email change, password
 * reset) runs first. Its completion listener then reads or writes the user's Firestore document
 * and reports through the supplied callback. The signed-in user's id is saved in Prefs under
 * "user_id" at login and registration, and all of Prefs is cleared at logout. Results arrive
 * asynchronously, so callers must act in the callback rather than after the call returns.
 */
package com.sydarix.app.data.firestore

import android.location.Location

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.User

class UserFireStore : UserDataSource {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Every query and write here targets the "users" collection, and the documents written here
     * are keyed by the Firebase uid.
     */
    private val db: CollectionReference = FirebaseFirestore.getInstance().collection("users")

    /**
     * Signs in, then loads the stored profile by email rather than by uid, so the callback gets
     * the Firestore User and its id is saved in Prefs. If currentUser is null after a successful
     * sign-in, neither callback is called.
     */
    override fun login(email: String, password: String, callBack: UserDataSource.UserCallBack) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener {
            if (it.isSuccessful) {
                if (auth.currentUser != null) {
                    getUserByEmail(email, object : UserDataSource.UserCallBack {
                        override fun onSuccess(user: User?) {
                            Prefs.putString("user_id", user!!.id)
                            callBack.onSuccess(user)
                        }

                        override fun onError(message: String) {
                            callBack.onError(message)
                        }
                    })
                }
            } else callBack.onError(it.exception!!.message!!)
        }
    }

    /**
     * Creates the auth account, sets its display name, then writes a User built from the Firebase
     * user and the given user's id to the document named by the uid.
     */
    override fun register(user: User, callBack: UserDataSource.UserCallBack) {
        auth.createUserWithEmailAndPassword(user.email, user.password).addOnCompleteListener {
            if (it.isSuccessful) {
                val firebaseUser = auth.currentUser!!
                val request =
                    UserProfileChangeRequest.Builder().setDisplayName(user.name).build()
                firebaseUser.updateProfile(request).addOnCompleteListener {
                    if (it.isSuccessful) {
                        val user = User(auth.currentUser!!, user.id)
                        Prefs.putString("user_id", user.id)
                        // The Firestore write is not awaited, so onSuccess is called before the
                        // document is stored.
                        db.document(firebaseUser.uid).set(user)
                        callBack.onSuccess(user)
                    } else {
                        // The account exists even when the display name could not be set
                        val user = User(auth.currentUser!!, user.id)
                        Prefs.putString("user_id", user.id)
                        db.document(firebaseUser.uid).set(user)
                        callBack.onSuccess(user)
                    }
                }
            } else callBack.onError(it.exception!!.message!!)
        }
    }

    /**
     * Clears every Prefs entry, not just "user_id". The callback gets a User built from the
     * still-signed-in Firebase user, so signOut has to run after it.
     */
    override fun logOut(callBack: UserDataSource.UserCallBack) {
        Prefs.clear()

        callBack.onSuccess(User(auth.currentUser!!, null))
        auth.signOut()
    }

    override fun resetPassword(email: String, callBack: UserDataSource.PasswordCallBack) {
        auth.sendPasswordResetEmail(email).addOnCompleteListener {
            if (it.isSuccessful) {
                callBack.onSuccess("A reset link has been sent to $email")
            } else callBack.onError("Error sending reset password.")
        }
    }

    /**
     * Matches on the stored "id" field rather than the document key and takes at most one result.
     * An empty result and a failed query both reach onError, with different messages.
     */
    override fun getUserById(id: String, callBack: UserDataSource.UserCallBack) {

        db.whereEqualTo("id", id).limit(1).get().addOnCompleteListener {
            if (it.isSuccessful) {
                val list = mutableListOf<User>()
                list.addAll(it.result!!.toObjects(User::class.java))
                if (list.size > 0) {
                    callBack.onSuccess(list[0])
                } else {

                    callBack.onError("No user found")
                }
            } else callBack.onError("No user found with!")
        }

    }

    /**
     * Without a limit, if several documents share the email, the first one returned is reported.
     */
    override fun getUserByEmail(email: String, callBack: UserDataSource.UserCallBack) {
        db.whereEqualTo("email", email).get().addOnCompleteListener {
            if (it.isSuccessful) {
                val list = mutableListOf<User>()
                list.addAll(it.result!!.toObjects(User::class.java))
                if (list.size > 0) {

                    callBack.onSuccess(list[0])
                } else {
                    callBack.onError("No user found!")
                }
            } else callBack.onError("No user found!")
        }
    }

    override fun updateUser(user: User, callBack: UserDataSource.UserCallBack) {
        val firebaseUser = auth.currentUser!!
        // The display-name change starts only after the email change succeeds; the stored
        // profile email is kept in step with the new one.
        firebaseUser.updateEmail(user.email).addOnCompleteListener { emailTask ->
            if (!emailTask.isSuccessful) {
                callBack.onError("Failed to update user, please try angain")
                return@addOnCompleteListener
            }
            // This write is not awaited, so the profile update below runs whether or not Firestore
            // accepts it.
            db.document(firebaseUser.uid).update("email", user.email)
            val request =
                UserProfileChangeRequest.Builder().setDisplayName(user.name)
                    .build()
            firebaseUser.updateProfile(request)
                .addOnCompleteListener(object : OnCompleteListener<Void?> {
                    override fun onComplete(task: Task<Void?>) {
                        if (task.isSuccessful) {
                            // The reported User is built from currentUser with a null id, not from
                            // the stored document.
                            callBack.onSuccess(User(auth.currentUser!!, null))
                        } else {
                            callBack.onError("Failed to update user, please try angain")
                        }
                    }
                })
        }
    }

    /**
     * Writes the Location under "location" in the uid's document. Firestore's update fails if the
     * document does not exist, and no outcome is reported to the caller.
     */
    override fun setLocation(uid: String, location: Location) {
        db.document(uid).update(mapOf("location" to location))
    }

    override fun deleteAccount(user: User, callBack: UserDataSource.UserCallBack) {
    }

}
