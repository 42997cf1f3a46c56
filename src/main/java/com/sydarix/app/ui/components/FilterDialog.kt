/*
 * Shows a full-screen dialog for choosing a farm-or-batch filter and a date range, and hands the
 * result to a caller-supplied callback. The current filter arrives as one comma-separated string
 * in the fragment arguments and is parsed into `filter` in onCreate. onViewCreated fills the views
 * from `filter` and wires listeners that update it as the user edits. The apply button rebuilds
 * `filter` from the views and passes it to `onApply`. The callbacks are plain fields set through
 * setOnApply and onClearFilter, not arguments, so they must be set on each instance before the
 * buttons are used.
 */
package com.sydarix.app.ui.components

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.models.Filter
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.utils.DateUtils

class FilterDialog : DialogFragment() {
    private var title: String = "Filter"
    private var onApply: (filter: Filter) -> Unit = {}
    private var onClear: () -> Unit = {}
    private var filter = Filter()
    companion object {
        private const val ARG_TITLE = "filter_title"
        private const val ARG_FILTER = "filter_filter"

        @JvmStatic
        fun newInstance(title: String, filter: String): FilterDialog {
            val fragment = FilterDialog()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_FILTER, filter)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARG_TITLE, "Filter")
            // Field order is id, from, to, type, name, rangeName, so the string needs at least six
            // fields. For example, "12,A,B,Batch,B1,Week" gives id 12, from A, to B, type Batch,
            // name B1, rangeName Week; the default ",,,,," gives six empty strings.
            val filterList = it.getString(ARG_FILTER, ",,,,,").split(",");
            filter = Filter(name = filterList[4], id = filterList[0], type = filterList[3], from = filterList[1], to = filterList[2], rangeName = filterList[5])
        }
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filter_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(title)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        val farmCheck = requireView().findViewById<CheckBox>(R.id.farm_check)
        farmCheck.isChecked = filter.type == "Farm"
        val batchCheck = requireView().findViewById<CheckBox>(R.id.batch_check)
        batchCheck.isChecked = filter.type == "Batch"
        // The batch selector is visible only when the parsed type is "Batch". Type is later set
        // from the checkbox label text, so these comparisons hold only while the labels read
        // exactly "Farm" and "Batch".
        toggleBatchSelector(filter.type == "Batch")
        // The two checkboxes keep each other opposite, and each change fires the other's listener.
        // Checking farm unchecks batch, whose listener then hides the selector. Unchecking farm
        // checks batch, which shows the selector and sets the type, so a click never leaves both
        // boxes unchecked.
        requireView().findViewById<CheckBox>(R.id.farm_check).setOnCheckedChangeListener { button, isChecked ->
            val batchCheck = requireView().findViewById<CheckBox>(R.id.batch_check)
            batchCheck.isChecked = !isChecked
            if (isChecked) {
                filter.type = button.text.toString()
                filter.name = button.text.toString()
                requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setText(null)
            }
        }
        // Preselects the batch parsed from the arguments; for a farm filter this is whatever id
        // the string carried.
        requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setBatchId(filter.id)
        requireView().findViewById<CheckBox>(R.id.batch_check).setOnCheckedChangeListener { button, isChecked ->
            val farmCheck = requireView().findViewById<CheckBox>(R.id.farm_check)
            farmCheck.isChecked = !isChecked
            toggleBatchSelector(isChecked)
            if (isChecked) {
                filter.type = button.text.toString()
            }
        }

        // Only toggles the period input's visibility; `filter` is not changed here.
        requireView().findViewById<CheckBox>(R.id.filter_by_month).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<TextInputLayout>(R.id.label_select_period).visibility = if (isChecked) View.GONE else View.VISIBLE
        }

        requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).setText(DateUtils.monthAgo())
        requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setFragmentManager(childFragmentManager)
        requireView().findViewById<FilterPeriodEditText>(R.id.period_select_input).setFragmentManager(childFragmentManager)
        requireView().findViewById<FilterPeriodEditText>(R.id.period_select_input).setText(filter.rangeName)
        // A preset gives its start date in `from`, with the end fixed to today, and hides the
        // manual range inputs. "Custom" shows them and clears rangeName so that apply builds the
        // name from the entered dates.
        requireView().findViewById<FilterPeriodEditText>(R.id.period_select_input).setPeriodSelected { from, selected ->
            if (from != "Custom") {
                filter.rangeName = selected
                requireView().findViewById<DatePickerEditText>(R.id.filter_from_date).setText(from)
                requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).setText(DateUtils.today())
                requireView().findViewById<LinearLayout>(R.id.range_input_group).visibility = View.GONE

            } else {
                requireView().findViewById<LinearLayout>(R.id.range_input_group).visibility = View.VISIBLE
                filter.rangeName = ""
            }
        }

        requireView().findViewById<Button>(R.id.apply_filter_button).setOnClickListener {
            // A farm filter always takes the stored farm id, not the parsed one; a batch filter
            // takes the id from the batch selector.
            filter = filter.copy(id = if (filter.type == "Farm") PreferenceUtils.getFarmId() else requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).getBatchId())
            val from = requireView().findViewById<DatePickerEditText>(R.id.filter_from_date).text.toString().trim()
            val to = requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).text.toString()
            val name = if (filter.type == "Batch") requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).text.toString().trim() else  filter.name
            filter = filter.copy(name = name, from = from, to = to)
            // An empty rangeName, as after "Custom", becomes the typed range, so from A and to B
            // gives "A - B".
            if (filter.rangeName.isEmpty()) {
                filter.rangeName = "$from - $to"
            }
            onApply(filter)
            this.dismiss()
        }

        // Reset leaves `filter` untouched and only notifies the caller.
        requireView().findViewById<Button>(R.id.reset_filter_button).setOnClickListener {
            onClear()
            this.dismiss()
        }
        // Runs last, so the parsed from and to values replace the to-date text set earlier in this
        // method.
        applyFilter()
    }

    private fun toggleBatchSelector(isVisible: Boolean) {
        requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun applyFilter() {
        requireView().findViewById<DatePickerEditText>(R.id.filter_from_date).setText(filter.from)
        requireView().findViewById<DatePickerEditText>(R.id.filter_to_date).setText(filter.to)
    }

    /**
     * Apply handler
     */
    fun setOnApply(apply: (filter: Filter) -> Unit) {
        onApply = apply
    }

    /**
     * Clear filter handler
     */
    fun onClearFilter(clear: () -> Unit) {
        onClear = clear
    }

    /**
     * The dialog window is sized here, once it exists, so that it fills the screen in both
     * directions.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }
}
