/*
 * A form field that can't be typed into: tapping it opens a dialog listing expense categories from
 * the repository, sorted by name, and picking one writes its name into the field. In the dialog, a
 * long press deletes a category, and the add button or the keyboard's Done key saves a new one;
 * each change reloads the list through the same load callback. The host must call
 * setFragmentManager before any tap, or the tap only clears the error. When an error listener is
 * set, closing the dialog with a value Validator.isValidWord rejects shows an error, and isValid
 * runs that check on demand.
 */
package com.sydarix.app.ui.components

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.textfield.TextInputEditText
import com.sydarix.app.R
import com.sydarix.app.data.ExpenseCategoriesDataSource
import com.sydarix.app.data.models.ExpenseCategory
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.ExpenseCategoriesRepository
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.Validator

import java.util.ArrayList

class ExpenseCategoryEditText : TextInputEditText, View.OnClickListener, ValidatorEditText {
    private var fragmentManager: FragmentManager? = null
    private var mListener: ValidatorEditText.ErrorListener? = null

    /**
     * With focus off, a tap reaches onClick and opens the picker instead of the keyboard; the
     * drop-down icon at the end marks the field as a picker.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.isClickable = true
        this.setOnClickListener(this)
        this.isFocusable = false
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0)
    }

    override fun onClick(v: View) {
        // Any earlier error is cleared before a new choice is made.
        mListener?.onRemoveError()
        val fragment = ExpenseCategoryDialog()
        fragment.setOnOptionItemClickListener(object : ExpenseCategoryDialog.OnOptionItemClicked {

            override fun onItem(item: String) {
                this@ExpenseCategoryEditText.setText(item)
                fragment.dismiss()
            }
        })

        // Without a fragment manager no dialog is shown, so the field stays unchanged.
        if (fragmentManager != null) {
            fragment.show(fragmentManager!!, "")
            // The dialog reads this listener in onCreateView. show only commits a fragment
            // transaction, which runs later, so setting the listener just after show still takes
            // effect.
            fragment.setOnDismissListener {
                if (mListener != null) {
                    val text = getText()!!.toString()
                    // Trimming every char up to a space strips control characters as well as
                    // spaces, so a value of only blanks counts as empty.
                    val validText = text.trim { it <= ' ' }
                    if (!Validator.isValidWord(validText)) {
                        mListener?.onShowError("Please select a category.")
                    }
                }
            }
        }
    }

    /**
     * Uses a different message from the dismiss check, though both test the same trimmed text.
     */
    override fun isValid(): Boolean {
        var valid = true
        val text = getText()!!.toString()
        val validText = text.trim { it <= ' ' }
        if (!Validator.isValidWord(validText)) {
            mListener?.onShowError("Invalid Category")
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

    class ExpenseCategoryDialog : DialogFragment(), ExpenseCategoriesDataSource.CategoriesLoadCallback {

        private var adapter: OptionsAdapter? = null
        private var mListener: OnOptionItemClicked? = null
        private var newCategoryInput: EditText? = null
        /**
         * The last loaded list, which the click and long-click handlers index by row position.
         */
        private var categories: List<ExpenseCategory>? = null

        private var mCategoryRepository: ExpenseCategoriesRepository? = null

        private var dismissListener: DialogInterface.OnDismissListener? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            val view = inflater.inflate(R.layout.options_list_view, container, false)

            val optionsList = view.findViewById<ListView>(R.id.options_list)
            newCategoryInput = view.findViewById(R.id.new_category_input)
            optionsList.adapter = adapter
            // onItem returns Unit, so dismiss runs only when no listener is set; otherwise the
            // listener closes the dialog itself.
            optionsList.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    mListener?.onItem(categories!![position].name) ?: dismiss()
                }

            // Deletes by the row's category id, then reloads so the rows and categories match
            // again; returning true consumes the press so no click follows.
            optionsList.onItemLongClickListener =
                AdapterView.OnItemLongClickListener { parent, view, position, id ->
                    mCategoryRepository!!.deleteCategory(categories!![position].id)
                    mCategoryRepository!!.getAllCategories(this)
                    return@OnItemLongClickListener true
                }

            val addButton = view.findViewById<View>(R.id.expense_category_add_btn)
            addButton.setOnClickListener { saveCategory() }

            if (dialog != null)
                dialog?.setTitle("Select category")

            // Returning false leaves the Done action unconsumed, so the default editor handling
            // still runs after the save.
            newCategoryInput?.setOnEditorActionListener { v, actionId, event ->
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    saveCategory()
                }
                return@setOnEditorActionListener false
            }
            newCategoryInput?.imeOptions = EditorInfo.IME_ACTION_DONE
            newCategoryInput?.setSingleLine(true)

            // Setting the dialog's own listener replaces the fragment's, so onDismiss is called
            // first to keep the fragment's handling before forwarding to the field.
            if (dismissListener != null && dialog != null) {
                dialog?.setOnDismissListener {
                    onDismiss(it)
                    dismissListener?.onDismiss(it)
                }
            }

            return view
        }

        /**
         * A blank or whitespace-only entry is ignored. Otherwise the category is saved, the input
         * is cleared, the list is reloaded, and the keyboard is hidden.
         */
        private fun saveCategory() {
            val category = newCategoryInput!!.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(category)) return
            mCategoryRepository!!.saveCategory(
                ExpenseCategory(
                    category,
                    0,
                    PreferenceUtils.getFarmId()
                )
            )
            newCategoryInput!!.setText(null)
            mCategoryRepository!!.getAllCategories(this)
            KeyBoard.hideSoftKeyboard(requireActivity())
            newCategoryInput!!.clearFocus()
        }

        /**
         * The adapter starts empty, and loading starts at once, so the rows appear when
         * onCategoriesLoaded fires.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            adapter = OptionsAdapter(activity, arrayOf())
            mCategoryRepository = RepositoryUtils.getExpenseCategoryRepo(context)
            mCategoryRepository!!.getAllCategories(this)
        }

        /**
         * Sorts with case-sensitive String.compareTo. For Seeds, fuel and Labor, uppercase sorts
         * before lowercase, giving Labor, Seeds, fuel, and the names come back in that order.
         */
        private fun getCategories(categories: MutableList<ExpenseCategory>): Array<String> {
            // Sorted in place so list positions match the adapter's items
            categories.sortWith { o1: ExpenseCategory, o2: ExpenseCategory ->
                o1.name.compareTo(
                    o2.name
                )
            }
            val array = ArrayList<String>()
            for (category in categories) {
                array.add(category.name)
            }
            return array.toTypedArray()
        }

        fun setOnOptionItemClickListener(listener: OnOptionItemClicked) {
            this.mListener = listener
        }

        fun setOnDismissListener(dismissListener: DialogInterface.OnDismissListener) {
            this.dismissListener = dismissListener
        }

        /**
         * The cast lets getCategories sort the stored list in place, which keeps categories
         * aligned with the adapter rows.
         */
        override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
            this.categories = categories
            adapter!!.addItems(getCategories(categories as MutableList<ExpenseCategory>))
        }

        override fun onCategoriesNotAvailable() {
        }

        interface OnOptionItemClicked {
            fun onItem(item: String)
        }
    }
}
