/*
 * Declares only a private bundle key constant for a farm identifier argument.
 */
package com.sydarix.app.fragments.export

private const val ARG_FARM_ID = "farm_id"
