package com.sydarix.app.ui.adapters

/**
 * File-private marker meaning no row is selected. Adapter positions are never negative, so -1
 * cannot clash with a real row.
 */
private const val UNSELECTED = -1
