/*
 * Common entry point: start() begins a presenter's initial work.
 */
package com.sydarix.app.presenters

interface BasePresenter {
    fun start()
}
