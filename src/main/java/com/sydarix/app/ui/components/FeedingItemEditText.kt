/*
 * A form field that can't be typed into at first: tapping it opens a dialog with a fixed list of
 * three items. Feeds or Water is written into the field as is. Others clears the field, makes it
 * focusable and opens the keyboard so the user can type a custom item. The host must call
 * setFragmentManager before a tap. When an error listener is set, closing the dialog with a value
 * Validator.isValidWord rejects shows an error, and isValid runs that check on demand.
 */
package com.sydarix.app.ui.components

import android.app.Activity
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
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.Validator

class FeedingItemEditText : AppCompatEditText, View.OnClickListener, ValidatorEditText {
    private var fragmentManager: FragmentManager? = null
    private var mListener: ValidatorEditText.ErrorListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.isClickable = true
        this.setOnClickListener(this)
        this.isFocusable = false
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(v: View) {
        mListener?.onRemoveError()
        val fragment = FeedItemDialog()
        fragment.setOnOptionItemClickListener(object : FeedItemDialog.OnOptionItemClicked {

            override fun onItem(item: String) {
                // Exact match against the last entry of products, so renaming that entry would
                // break the free-text path.
                if(item == "Others") {
                    this@FeedingItemEditText.setText(null)
                    this@FeedingItemEditText.isFocusable = true
                    this@FeedingItemEditText.isFocusableInTouchMode = true
                    // showSoftKeyboard takes an Activity, so the field's context is cast to one.
                    KeyBoard.showSoftKeyboard(this@FeedingItemEditText.context as Activity)
                    this@FeedingItemEditText.requestFocus()
                } else {
                    // In Android's View, turning focusable off also clears focus in touch mode, so
                    // after an earlier Others choice, taps open the picker again.
                    this@FeedingItemEditText.isFocusable = false
                    this@FeedingItemEditText.setText(item)
                }
                fragment.dismiss()
            }
        })

        // Set before show, so the listener is in place whenever onCreateView reads it.
        fragment.setOnDismissListener {
            if (!Validator.isValidWord(getText()!!.toString().trim { it <= ' ' }) && mListener != null) {
                mListener?.onShowError("Please select an item")
            }
        }

        if (fragmentManager != null) {
            fragment.show(fragmentManager!!, "")
        }
    }

    override fun isValid(): Boolean {
        var valid = true
        if (!Validator.isValidWord(getText()!!.toString().trim { it <= ' ' })) {
            mListener?.onShowError("Please select an item")
            valid = false
        }
        return valid
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        this.mListener = listener
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    class FeedItemDialog : DialogFragment() {

        /**
         * The order here sets both the adapter rows and the item a row position maps to.
         */
        private val products = arrayOf("Feeds", "Water", "Others")

        private var adapter: OptionsAdapter? = null
        private var mListener: OnOptionItemClicked? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            val view = inflater.inflate(R.layout.options_list_view, container, false)

            val optionsList = view.findViewById<ListView>(R.id.options_list)
            optionsList.adapter = adapter
            optionsList.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    mListener?.onItem(products[position]) ?: dismiss()
                }

            if (dialog != null)
                dialog!!.setTitle("Select Item")

            val inputLayout = view.findViewById<View>(R.id.option_input_layout)
            // The input for a new entry is hidden because this list is fixed.
            inputLayout.visibility = View.GONE

            if (onDismissListener != null && dialog != null) {
                // Replacing the dialog's listener would skip the fragment's own dismiss handling,
                // so onDismiss is called before forwarding.
                dialog!!.setOnDismissListener {
                    onDismiss(it)
                    onDismissListener?.onDismiss(it)
                }
            }

            return view
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = OptionsAdapter(activity, products)
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            this.mListener = listener
        }

        internal fun setOnDismissListener(dismissListener: DialogInterface.OnDismissListener) {
            this.onDismissListener = dismissListener
        }

        interface OnOptionItemClicked {
            fun onItem(item: String)
        }
    }
}
