package com.sydarix.app.data.models

import com.google.firebase.auth.FirebaseUser
import org.json.JSONObject

/**
 * An account: the Firestore profile (document id = Firebase uid) and the REST server's user.
 * A user being registered has no id yet (null); it is filled in once the account exists.
 */
class User(
    id: String? = "",
    var name: String = "",
    var email: String = "",
    var password: String = "",
    var phone: String = ""
) {
    var id: String = id ?: ""

    /**
     * The signed-in Firebase account; id falls back to its uid.
     */
    constructor(firebaseUser: FirebaseUser, id: String?) : this(
        if (id.isNullOrEmpty()) firebaseUser.uid else id, firebaseUser.displayName ?: "", firebaseUser.email ?: ""
    )

    /**
     * The server's user object: keys id, username, email and optionally phone.
     */
    constructor(json: String) : this(JSONObject(json))

    private constructor(json: JSONObject) : this(
        json.optString("id"), json.optString("username"), json.optString("email"),
        "", json.optString("phone")
    )
}
