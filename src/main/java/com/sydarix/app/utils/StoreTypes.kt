/*
 * Holds the string keys that tell the feeds, eggs and medics stores apart.
 */
package com.sydarix.app.utils

object StoreTypes {
    const val TYPE_FEEDS = "feeds_store"
    const val TYPE_EGGS = "eggs_store"
    const val TYPE_MEDICS = "medics_store"
}
