/*
 * Reduces a batch count to its remaining number; null input gives null.
 */
package com.sydarix.app.viewmodels

import androidx.arch.core.util.Function
import com.sydarix.app.data.models.BatchCount

internal object CountMapper : Function<BatchCount?, Int?> {
    override fun apply(input: BatchCount?): Int? {
        return input?.remaining
    }

}
