/*
 * Holds one SimpleCountingIdlingResource named GLOBAL and exposes it to Espresso as an
 * IdlingResource; increment and decrement forward to its counter.
 */
package com.sydarix.app.utils

import androidx.test.espresso.IdlingResource

object EspressoIdlingResource {

    private val RESOURCE = "GLOBAL"

    private val countingIdlingResource = SimpleCountingIdlingResource(RESOURCE)

    val idlingResource: IdlingResource
        get() = countingIdlingResource

    fun increment() {
        countingIdlingResource.increment()
    }

    fun decrement() {
        countingIdlingResource.decrement()
    }
}
