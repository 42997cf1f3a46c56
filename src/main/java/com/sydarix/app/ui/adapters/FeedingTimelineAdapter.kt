package com.sydarix.app.ui.adapters

/**
 * Marks that no row is selected; -1 is never an adapter position.
 */
private const val UNSELECTED = -1
