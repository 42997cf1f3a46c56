package com.sydarix.app.ui.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.sydarix.app.utils.Validator

/**
 * EditText for an amount of money. What is typed is grouped in thousands as it is entered, e.g.
 * "1234567.5" shows as "1,234,567.5"; readers strip the commas again with Currency.cleanNumbers.
 */
class CurrencyInput(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs), ValidatorEditText {
    private var mListener: ValidatorEditText.ErrorListener? = null

    init {
        // Digits, the decimal point and the grouping commas this field adds itself.
        keyListener = DigitsKeyListener.getInstance("0123456789.,")
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val grouped = group(s.toString())
                // Replacing the text calls this again, which then finds it grouped already.
                if (grouped != s.toString()) {
                    s.replace(0, s.length, grouped)
                } else if (s.isNotEmpty()) {
                    mListener?.onRemoveError()
                }
            }
        })
    }

    /**
     * Groups the whole part in threes and keeps any decimal part as typed.
     */
    private fun group(text: String): String {
        val number = text.replace(",", "")
        val whole = number.substringBefore(".")
        val decimals = number.substring(whole.length)
        return whole.reversed().chunked(3).joinToString(",").reversed() + decimals
    }

    /**
     * An empty amount, or one that is not a number, is refused and reported to the listener.
     */
    override fun isValid(): Boolean {
        val isValid = Validator.isValidNumber(text.toString().trim())
        if (!isValid) {
            mListener?.onShowError("Please enter an amount.")
        }
        return isValid
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        this.mListener = listener
    }
}
