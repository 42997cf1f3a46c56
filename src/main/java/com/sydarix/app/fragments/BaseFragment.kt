/*
 * Gives subclasses a TextInputLayout extension that appends an asterisk to its hint.
 */
package com.sydarix.app.fragments

import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout

open class BaseFragment : Fragment() {

  fun TextInputLayout.markRequired() {
    hint = "$hint *"
  }
}
