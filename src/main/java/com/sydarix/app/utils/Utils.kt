/*
 * Holds shared constants: a chat invite link, the default status and the base folder name for
 * files.
 */
package com.sydarix.app.utils

object Utils {
    const val WHATSAPP_LINK = "https://chat.whatsapp.com/INVITE_CODE"
    const val DEFAULT_STATUS = "normal"

    const val BASE_FILE_PATH = "Batch Manager"

}
