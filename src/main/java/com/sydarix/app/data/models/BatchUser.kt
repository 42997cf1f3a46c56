package com.sydarix.app.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.sydarix.app.utils.UserRoles
import java.util.UUID

/**
 * A user's membership of a batch, with the role that decides what the user may do.
 */
@Entity(tableName = "batchUser")
data class BatchUser(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString(),
    var batchId: String = "",
    var userId: String = "",
    var name: String = "",
    var role: String = "",
    var extra: String = "",
    var addedBy: String = "",
    var date: String = ""
) {
    companion object {
        /** The roles a member can be given, from most to least rights. */
        val ROLES = arrayOf(
            UserRoles.USER_ADMIN, UserRoles.USER_OWNER, UserRoles.USER_WORKER, UserRoles.USER_GUEST
        )
    }
}
