/*
 * Form for creating or editing one water record of a batch, driven by a WaterViewModel shared at
 * activity scope. Observers on the view model's LiveData expand or collapse the panel when a date
 * or water id is set. They also take the batch id and, for a record being edited, fill the fields
 * and remember that record. Saving checks the date and quantity, builds a Water that reuses the
 * edited record's id or a fresh UUID, and hands it to the view model. It then clears the fields
 * and nulls the date and water id, which collapses the panel and drops the edited record through
 * the same observers.
 */
package com.sydarix.app.fragments.water

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.models.Water
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.viewmodels.WaterViewModel

import java.util.UUID

import net.cachapa.expandablelayout.ExpandableLayout

class WaterFormFragment : BaseFragment() {

    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of that activity shares
     * this instance and its state.
     */
    private lateinit var viewModel: WaterViewModel
    private var panel: ExpandableLayout? = null
    /**
     * The record being edited; null means the next save creates a new record.
     */
    private var mWater: Water? = null
    /**
     * Filled by the batchId observer and stays empty until that LiveData emits.
     */
    private var mBatchId: String = ""
    /**
     * Stored on each saved record; it comes from the "batch_count" intent extra (default 0) unless
     * an edited record supplies its own.
     */
    private var batchCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(WaterViewModel::class.java)
        with(requireActivity()) {
            batchCount = intent.getIntExtra("batch_count", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
                R.layout.fragment_water_form,
                container,
                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextInputLayout>(R.id.water_label_count).markRequired()
        requireView().findViewById<TextInputLayout>(R.id.water_label_date).markRequired()
        panel = view.findViewById(R.id.water_form_panel)
        // Update the date text as date changes
        viewModel.mDate.observe(viewLifecycleOwner, Observer { date ->
            requireView().findViewById<DatePickerEditText>(R.id.water_input_date).setText(date)
            // The waterId observer also sets the expansion, so the panel follows whichever of the
            // two emits last.
            panel?.setExpanded(date != null)
        })
        // Open the panel for editing
        viewModel.waterId.observe(viewLifecycleOwner, Observer { waterId ->
            panel?.setExpanded(waterId != null)
            // Saved or discarded: the next save is a new record with the batch's own count.
            if (waterId == null) {
                mWater = null
                batchCount = requireActivity().intent.getIntExtra("batch_count", 0)
            }
        })
        // Batch id
        viewModel.batchId.observe(viewLifecycleOwner, Observer { batchId ->
            mBatchId = batchId
        })

        // Update the water object being edited
        viewModel.water.observe(viewLifecycleOwner, Observer { water ->
            if (water != null) {
                mWater = water
                // An edited record keeps its stored count instead of the intent's value.
                batchCount = water.batchCount
                requireView().findViewById<DatePickerEditText>(R.id.water_input_date).setText(water.date)
                requireView().findViewById<TextInputEditText>(R.id.water_input_quantity).setText(water.quantity.toString())
            }
        })
        requireView().findViewById<Button>(R.id.water_save).setOnClickListener {
            validateAndSave()
        }

        requireView().findViewById<Button>(R.id.water_discard).setOnClickListener {
            // Nulls the date and id; the observers then empty the date field, collapse the panel
            // and reset mWater and batchCount.
            viewModel.setDate(null)
            viewModel.setWaterId(null)
        }
    }

    private fun validateAndSave() {
        val date = requireView().findViewById<DatePickerEditText>(R.id.water_input_date).text.toString().trim()
        val quantity = requireView().findViewById<TextInputEditText>(R.id.water_input_quantity).text.toString().trim()
        if (date.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.water_label_date).error = "Date is required"
            return
        }
        // Text that does not parse counts as 0, so "abc", "0" and "-2" are all rejected and "1.5"
        // passes.
        if (quantity.isEmpty() || (quantity.toFloatOrNull() ?: 0f) <= 0) {
            requireView().findViewById<TextInputLayout>(R.id.water_label_count).error = "Add valid water"
            return
        }
        // toFloat cannot fail here because the check above already parsed the quantity; the id
        // stays the same when editing and is a new random UUID otherwise.
        val water = Water(mWater?.id ?: UUID.randomUUID().toString(), mBatchId, date, quantity.toFloat(), batchCount)
        viewModel.save(water)
        // Runs only after a successful save; nulling the view model state resets the panel and the
        // edited record through the observers.
        clearFields()
    }

    private fun clearFields() {
        KeyBoard.hideSoftKeyboard(requireActivity())
        requireView().findViewById<DatePickerEditText>(R.id.water_input_date).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.water_input_quantity).setText(null)
        viewModel.setDate(null)
        viewModel.setWaterId(null)
    }
}
