/*
 * Mirrors one Firestore document under users into user and renames it. setUserId moves the
 * snapshot listener to a new document, and onCleared removes it. Until setUserId is called, userId
 * comes from PreferenceUtils, and saveUserName writes to that document.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils

class UserViewModel : ViewModel() {
    private val firebase = FirebaseFirestore.getInstance().collection("users")
    private var userId = PreferenceUtils.getUserId()
    val user = MutableLiveData<User>()
    private var registration: ListenerRegistration? = null

    fun setUserId(id: String) {
        userId = id
        // Drops the old listener first, so only one document feeds user.
        registration?.remove()
        registration = firebase.document(userId).addSnapshotListener { snapshot, e ->
            if (e != null) {
                e.printStackTrace()
            } else {
                // toObject gives null when the document does not exist, which clears user.
                val user = snapshot?.toObject(User::class.java)
                this.user.value = user
            }
        }
    }

    fun saveUserName(userName: String, onUpdate: () -> Unit) {
        firebase.document(userId)
            .update("name", userName)
            .addOnSuccessListener {
                // onUpdate runs only on success; a failed update is not reported.
                onUpdate()
            }
    }

    override fun onCleared() {
        registration?.remove()
        registration = null
        super.onCleared()
    }
}
