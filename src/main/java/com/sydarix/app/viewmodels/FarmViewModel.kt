/*
 * Declares an empty ViewModel with no state or methods of its own.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.ViewModel

class FarmViewModel : ViewModel()
