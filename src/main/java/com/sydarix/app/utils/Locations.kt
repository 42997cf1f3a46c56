/*
 * Object with a getLocation entry point that takes a context and a Location callback.
 */
package com.sydarix.app.utils

import android.content.Context
import android.location.Location

object Locations {
    fun getLocation(context: Context, onLocation: (Location) -> Unit) {
    }
}
