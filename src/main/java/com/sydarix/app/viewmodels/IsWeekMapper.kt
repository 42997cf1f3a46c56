/*
 * True only when the list holds over 45 items; 45 gives false.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function

internal object IsWeekMapper : Function<List<Int>, Boolean> {
    override fun apply(input: List<Int>): Boolean {
        return input.size > 45
    }
}
