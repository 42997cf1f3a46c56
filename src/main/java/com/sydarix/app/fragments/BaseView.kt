/*
 * Declares a view contract that takes a presenter of type T and reports whether it is active.
 */
package com.sydarix.app.fragments

interface BaseView<T> {
    fun setPresenter(presenter: T)

    fun isActive(): Boolean
}
