/*
 * Holds the table name that the Feeds entity uses for its table.
 */
@file:JvmName("FeedsKt")

package com.sydarix.app.data.models

const val TABLE_FEEDS = "feeds"
