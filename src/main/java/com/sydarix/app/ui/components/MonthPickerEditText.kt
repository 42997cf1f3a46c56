/*
 * Shows a non-focusable text field that opens a dialog listing months when tapped, puts the picked
 * month into the field in formatted form and passes the raw value to an optional callback. The
 * list comes from the file-level months array. The dialog turns it into labels in onCreate, and a
 * tapped position is mapped back to the same array. setFragmentManager must be called before a
 * tap, or no dialog appears. Errors go through the ValidatorEditText listener: the field checks
 * its trimmed text with Validator.isValidWord on every dismissal and in isValid.
 */
package com.sydarix.app.ui.components

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.sydarix.app.R
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.Validator

/**
 * This array is shared by every field and every dialog, so setMonths on one field changes the list
 * for all of them. It starts with only the current month. List positions index into it, so it must
 * not change between a dialog's onCreate and a tap in that dialog.
 */
internal var months: Array<String> = arrayOf(DateUtils.thisMonth())

/**
 * The month picker component
 */

class MonthPickerEditText(context: Context, attr: AttributeSet) : AppCompatEditText(context, attr), View.OnClickListener , ValidatorEditText {

    private var fragmentManager: FragmentManager? = null
    private var onMonthPicked: ((String) -> Unit)? = null

    init {
        /** setup component*/
        isClickable = true
        setOnClickListener(this)
        // With focus off, a tap never opens the keyboard and goes to onClick instead.
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_drop_down,0)
        // Starts with the current month, formatted the same way as a picked month.
        setText(DateUtils.formatMonth(DateUtils.thisMonth()))

    }

    override fun onClick(view: View) {
        // Clears any error shown before the user picks again.
        mListener?.onRemoveError()
        val dialog = MonthPickerDialog()
        dialog.setOnOptionItemClickListener(object : OnOptionItemClicked {
            override fun onItem(item: String) {
                this@MonthPickerEditText.isFocusable = false
                this@MonthPickerEditText.setText(DateUtils.formatMonth(item))
                // The callback gets the raw entry from months, not the formatted text that is
                // shown.
                onMonthPicked?.invoke(item)
                dialog.dismiss()
            }
        })
        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            // Runs on every dismissal, including back press and after a pick, so the check is
            // repeated each time the dialog closes.
            if(!Validator.isValidWord(this@MonthPickerEditText.text!!.toString().trim { it <= ' ' })){
                if(mListener != null)
                    mListener!!.onShowError("Please select an item")
            }
        })
        // If no fragment manager was set, a tap only clears the error and shows nothing.
        fragmentManager?.let {
            dialog.show(it, "")
        }
    }

    // Uses the same check as the dismiss handler. It shows the error and returns false when the
    // trimmed text fails isValidWord.
    override fun isValid(): Boolean {
        if(!Validator.isValidWord(this@MonthPickerEditText.text!!.toString().trim { it <= ' ' })) {
            mListener?.onShowError("Please select an item")
            return false
        }
        return true
    }

    private var mListener: ValidatorEditText.ErrorListener? = null
    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        this.mListener = listener
    }

    fun setFragmentManager(manager: FragmentManager) {
        this.fragmentManager = manager
    }

    fun setOnMonthPicked(onPick: (month: String) -> Unit) {
        onMonthPicked = onPick
    }

    fun setMonths(m: Array<String>){
        months = m
    }


    class MonthPickerDialog : DialogFragment() {
        private var adapter: OptionsAdapter? = null
        private var mListener: OnOptionItemClicked? = null


        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.options_list_view, container, false)
            val listView = view.findViewById<ListView>(R.id.options_list)
            listView.adapter = adapter
            // The position indexes months directly, which matches the adapter because getMonths
            // keeps the same order.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                mListener?.onItem(months[position])
            }
            dialog?.setTitle("Select Month")

            // The shared options layout has a free-text input, which this picker hides.
            val textBox = view.findViewById<View>(R.id.option_input_layout)
            textBox.visibility = View.GONE
            // The caller's listener is installed only if it was set before the view was created.
            // The dialog's own onDismiss still runs first, then the caller's listener.
            onDismissListener?.let { listener ->
                dialog?.setOnDismissListener {
                    onDismiss(it)
                    listener.onDismiss(it)
                }
            }
            return view
        }

        override fun onCreate(savedInstanceState: Bundle?){
            super.onCreate(savedInstanceState)
            // The adapter is built once, so later changes to months do not show in a dialog that
            // is already open.
            adapter = OptionsAdapter(activity, getMonths(months))
        }

        private fun getMonths(months: Array<String>): Array<String> {
            return months.map {
                DateUtils.formatMonth(it)
            }.toTypedArray()
        }

        private var onDismissListener: DialogInterface.OnDismissListener? = null
        internal fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
            this.onDismissListener = onDismissListener
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            this.mListener = listener
        }
    }

    interface OnOptionItemClicked {
        fun onItem(item: String)
    }

}
