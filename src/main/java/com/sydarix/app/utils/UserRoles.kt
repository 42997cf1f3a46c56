/*
 * Maps roles to permissions by exact, case-sensitive string match. Admin may create, edit and
 * delete, and Worker may only create. Every role, including an unknown string, may read.
 */
package com.sydarix.app.utils

object UserRoles {

    const val USER_ADMIN = "Admin"
    const val USER_OWNER = "Owner"
    const val USER_WORKER = "Worker"
    const val USER_GUEST = "Guest"

    // create
    fun canCreate(role: String) : Boolean{
        return role == USER_ADMIN || role == USER_WORKER
    }

    // edit
    fun canEdit(role: String) : Boolean{
        return role == USER_ADMIN
    }

    // delete
    fun canDelete(role: String) : Boolean{
        return role == USER_ADMIN
    }

    // read
    fun canRead(role: String) : Boolean{
        return true
    }

}
