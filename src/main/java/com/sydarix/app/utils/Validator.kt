/*
 * Checks text input for being non-empty, being numeric and having a basic email shape.
 */
package com.sydarix.app.utils

import android.text.TextUtils

object Validator {

    fun isValidWord(
            str: String?
    ) : Boolean{
        if (str == null || TextUtils.isEmpty(str)) return false
        return true
    }

    fun isValidNumber(
        str: String?
    ) : Boolean{

        // Commas and dots are stripped first, so "1,234.50" passes. "-5" fails, and so does ".",
        // because it becomes empty.
        val theNumber = str?.replace("[,.]".toRegex(), "")

        if (theNumber == null || !TextUtils.isDigitsOnly(theNumber) ||
                TextUtils.isEmpty(theNumber)) return false
        return true
    }

    fun isEmailValid(
        str: String
    ) : Boolean{
        // Only looks for an @ anywhere in the string, so "a@" passes.
        return str.contains("@")
    }
}
