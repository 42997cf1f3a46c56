/*
 * Gives subclasses two helpers that commit a support-fragment transaction, either adding a
 * fragment to a container or replacing whatever that container currently holds.
 */
package com.sydarix.app.activities

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class BaseActivity : AppCompatActivity() {

    protected fun addFragment(fragment: Fragment, frameId: Int) {
        supportFragmentManager.beginTransaction()
                .add(frameId, fragment)
                .commit()
    }

    protected fun replaceFragment(fragment: Fragment, frameId: Int) {
        supportFragmentManager.beginTransaction()
                .replace(frameId, fragment)
                .commit()
    }
}
