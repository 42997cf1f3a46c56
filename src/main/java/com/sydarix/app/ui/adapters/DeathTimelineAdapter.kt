package com.sydarix.app.ui.adapters

/**
 * Sentinel for "no row selected"; -1 is never a valid adapter position.
 */
private const val UNSELECTED = -1
