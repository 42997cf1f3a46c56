package com.sydarix.app.ui.adapters

/**
 * File-private marker meaning no row is selected. -1 is never a valid adapter position.
 */
private const val UNSELECTED = -1
