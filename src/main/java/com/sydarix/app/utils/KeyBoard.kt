/*
 * Hides or shows the soft keyboard for an activity through the InputMethodManager.
 */
package com.sydarix.app.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyBoard {

    /**
     * Hides the keyboard from the focused view, or from the window when nothing has focus.
     */
    fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The decor view has a window token even when nothing has focus, so hiding still works
        // then.
        val view = activity.currentFocus ?: activity.window.decorView
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With a focused view it asks implicitly. With none it forces a toggle, which hides the
        // keyboard instead if it is already showing.
        activity.currentFocus?.let { inputMethodManager.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT) }
            ?: inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }
}
