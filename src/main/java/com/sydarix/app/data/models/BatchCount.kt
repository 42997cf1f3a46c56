/*
 * Derives remaining birds and mortality percentage; for example, count 200 with dead 5 gives 2.5.
 */
package com.sydarix.app.data.models

data class BatchCount(val count: Int = 0, val dead: Int = 0) {
    val remaining: Int
        get() = count - dead

    val mortalityRate: Float
        get() = (dead * 100f) / count
}
