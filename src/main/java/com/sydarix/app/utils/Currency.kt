package com.sydarix.app.utils

import java.text.NumberFormat
import java.util.Locale

/**
 * Amounts as shown to the user, with thousands separators, e.g. 1234567.5 gives "1,234,567.5".
 */
object Currency {

    private fun formatter(): NumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH).apply {
        maximumFractionDigits = 2
    }

    fun format(value: Int): String = formatter().format(value)

    fun format(value: Float): String = formatter().format(value)

    /**
     * Drops everything but digits and the decimal point, so "1,200.50" gives "1200.50", ready for
     * toFloat or toDouble.
     */
    fun cleanNumbers(value: String): String = value.replace("[^0-9.]".toRegex(), "")
}
