/*
 * Turns a read-only text field into a period picker: a click opens a list dialog of the keys of
 * periodsMap, and the chosen label becomes the field's text. After a pick, the registered callback
 * gets the matching date value and the label. The host must supply a FragmentManager before the
 * first click. Errors go through the ErrorListener: they are cleared on each click and shown again
 * if the dialog closes or validation runs with no usable text.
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
 * Insertion order is kept, so this is the order the dialog lists, and a row position maps back to
 * its key. "Custom" maps to its own label rather than a date. Built on each read, so the dates
 * follow the current day.
 */
internal val periodsMap get() = linkedMapOf(
    "Today" to DateUtils.today(),
    "Last 7 day" to DateUtils.weekAgo(),
    "Last 30 days" to DateUtils.monthAgo(),
    "Last 3 Months" to DateUtils.monthAgo(3),
    "Last 6 Months" to DateUtils.monthAgo(6),
    "Last 12 Months" to DateUtils.monthAgo(12),
    "Custom" to "Custom"
)

/**
 * The field is clickable but not focusable, so a tap runs onClick instead of raising the keyboard.
 * The drop-down icon hints at this.
 */
class FilterPeriodEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs), View.OnClickListener,
    ValidatorEditText {
    private var mListener: ValidatorEditText.ErrorListener? = null
    private var fragmentManager: FragmentManager? = null
    private var onPeriodSelected: ((String, String) -> Unit)? = null

    init {
        isClickable = true
        setOnClickListener(this)
        isFocusable = false
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    // A new dialog is built on every click, so its listeners always close over this field's
    // current state.
    override fun onClick(view: View) {
        if (mListener != null) mListener!!.onRemoveError()

        val periodDialog = PeriodDialog()
        periodDialog.setOnOptionItemClickListener(object : PeriodDialog.OnOptionItemClicked {
            override fun onItem(item: String) {
                isFocusable = false
                setText(item)
                periodDialog.dismiss()
                // The map is rebuilt on this read, so the date is computed for the moment of the
                // pick. For "Custom" the callback gets ("Custom", "Custom"). A label missing from
                // the map skips the callback.
                onPeriodSelected?.let { function ->
                    periodsMap[item]?.let { it1 -> function(it1, item) }
                }
            }
        })
        // This runs on every dismissal, including after a pick. It only warns when the field is
        // still blank or fails Validator.isValidWord, such as a cancel before anything was chosen.
        periodDialog.setOnDismissListener {
            if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' }) && mListener != null)
                mListener!!.onShowError("Please select an item")
        }
        // Without a manager the click clears the error but shows nothing.
        if (fragmentManager != null)
            periodDialog.show(fragmentManager!!, "")
    }

    override fun isValid(): Boolean {
        if (!Validator.isValidWord(text!!.toString().trim { it <= ' ' })) {
            if (mListener != null)
                mListener!!.onShowError("Please select an item")
            return false
        }
        return true
    }

    override fun setOnErrorListener(listener: ValidatorEditText.ErrorListener) {
        mListener = listener
    }

    fun setFragmentManager(manager: FragmentManager) {
        this.fragmentManager = manager
    }

    fun setPeriodSelected(onSelect: (String, String) -> Unit) {
        onPeriodSelected = onSelect
    }

    class PeriodDialog : DialogFragment() {
        private var mListener: OnOptionItemClicked? = null
        private var adapter: OptionsAdapter? = null
        private var onDismissListener: DialogInterface.OnDismissListener? = null
        /**
         * This keeps the map's insertion order, so a list position indexes straight back to its
         * label.
         */
        private val periods: Array<String>

        init {
            this.periods = periodsMap.keys.toTypedArray()
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

            val view = inflater.inflate(R.layout.options_list_view, container, false)
            val listView = view.findViewById<ListView>(R.id.options_list)
            listView.adapter = adapter
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (mListener != null)
                        mListener!!.onItem(periods[position])
                }
            }

            dialog?.setTitle("Select Item")
            view.findViewById<View>(R.id.option_input_layout).visibility = View.GONE

            // The dismiss hook is only wired if it was set before the view is created, so
            // setOnDismissListener must be called before show. Setting the dialog's listener
            // replaces the fragment's own, so onDismiss(it) is called by hand to keep the
            // fragment's dismissal handling.
            if (onDismissListener != null) {
                dialog?.setOnDismissListener {
                    onDismiss(it)
                    onDismissListener?.onDismiss(it)
                }
            }
            return view
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // This is created here rather than in init because it needs the hosting activity.
            adapter = OptionsAdapter(activity, periods)
        }

        internal interface OnOptionItemClicked {
            fun onItem(item: String)
        }

        internal fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            mListener = listener
        }

        internal fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
            this.onDismissListener = onDismissListener
        }
    }
}
