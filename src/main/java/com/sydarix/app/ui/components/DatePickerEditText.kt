/*
 * A read-only date field that shows dates as year-MM-dd and is filled in with today's date from
 * the calendar taken when it is built. A click splits the current text back into year, month and
 * day to seed a DatePickerDialog, and falls back to the stored calendar when the text does not
 * split into three parts. The chosen date is written back zero-padded in the same format. Closing
 * the dialog runs isValid, which reports errors through the listener set with setOnErrorListener.
 */
package com.sydarix.app.ui.components

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.DatePicker
import com.google.android.material.textfield.TextInputEditText
import com.sydarix.app.R
import com.sydarix.app.utils.Validator
import java.util.Calendar

/**
 * Special EditText Widget That Launches DatePicker Dialog When Clicked.
 */
class DatePickerEditText : TextInputEditText, View.OnClickListener, DatePickerDialog.OnDateSetListener, ValidatorEditText {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.isClickable = true
        this.setOnClickListener(this)
        this.isFocusable = false
        // today is already set here, because init blocks run before the body of a secondary
        // constructor.
        this.setText(today)
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_calendar, 0)
    }

    /**
     * Same setup as the two-argument constructor but with no calendar icon.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.isClickable = true
        this.setOnClickListener(this)
        this.isFocusable = false
        this.setText(today)
    }

    /**
     * Skips the click setup and the prefill, so with this constructor the field behaves as a plain
     * editable text field.
     */
    constructor(context: Context) : super(context)

    private val mCalendar: Calendar
    private val day: String
    private val month: String
    private val today: String
    private var mListener: ValidatorEditText.ErrorListener? = null

    init {
        mCalendar = Calendar.getInstance()
        // Pads to two digits: 5 becomes "05" and 12 stays "12".
        day = if (mCalendar.get(Calendar.DAY_OF_MONTH) > 9)
            mCalendar.get(Calendar.DAY_OF_MONTH).toString()
        else
            "0" + mCalendar.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from zero, so January 0 becomes "01".
        month = if (mCalendar.get(Calendar.MONTH) + 1 > 9)
            (mCalendar.get(Calendar.MONTH) + 1).toString()
        else
            "0" + (mCalendar.get(Calendar.MONTH) + 1)
        today = mCalendar.get(Calendar.YEAR).toString() + "-" + month + "-" + day
    }

    override fun onClick(view: View) {
        mListener?.onRemoveError()
        val arr = text.toString().trim { it <= ' ' }.split("-")
        val year = if (arr.size == 3) Integer.parseInt(arr[0]) else mCalendar.get(Calendar.YEAR)
        val month = if (arr.size == 3)
            // Turns the one-based text month back into zero-based form, so a part of "03" gives 2.
            Integer.parseInt(arr[1]) - 1
        else
            mCalendar.get(Calendar.MONTH)
        val day = if (arr.size == 3) Integer.parseInt(arr[2]) else mCalendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(context, this, year, month, day)
        // Runs whether a date was set or the dialog was cancelled.
        dialog.setOnDismissListener {
            isValid()
        }
        dialog.show()
    }

    override fun onDateSet(datePicker: DatePicker, year: Int, m: Int, day: Int) {
        // m is zero-based as well, so 0 is written as "01", and a day of 7 is written as "07".
        val mm: String = if (m + 1 > 9) (m + 1).toString() else "0" + (m + 1)
        val dd: String = if (day > 9) day.toString() else "0" + day
        setText("$year-$mm-$dd")
    }

    /**
     * Checks For Validity Of Field.
     *
     * @return True If The Trimmed Text Is A Valid Word.
     */
    override fun isValid(): Boolean {
        val isValid = Validator.isValidWord(text!!.toString().trim { it <= ' ' })
        if (!isValid) {
            mListener?.onShowError("Please select a Date")
            return false
        }
        return true
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        this.mListener = listener
    }
}
