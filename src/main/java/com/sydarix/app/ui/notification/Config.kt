/*
 * Two distinct integer constants shared as notification identifiers across this package.
 */
package com.sydarix.app.ui.notification

// Notification IDs
object Config {
    const val NOTIFICATION_ID = 100
    const val NOTIFICATION_ID_BIG_IMAGE = 101
}
