/*
 * Drives an expandable form for adding or editing a weight entry, kept in step with an
 * activity-scoped WeightViewModel. Observers open or close the panel, prefill the date, track the
 * batch id and load an existing entry into the inputs. While an entry is being edited, its id and
 * batch count are held in fields until the next save. Saving checks for a date and a positive
 * weight, converts grams back to kilograms, and builds a Weight that uses the loaded id or a new
 * UUID. It then resets the form, and the reset also clears the view model's date and weight id.
 */
package com.sydarix.app.fragments.weight

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.models.Weight
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.viewmodels.WeightViewModel

import java.util.UUID

import net.cachapa.expandablelayout.ExpandableLayout

class WeightFormFragment : BaseFragment() {
    private var batchId: String? = null
    private var mDate: String? = null
    private var mWeight: String? = null
    /**
     * Starts from the intent's "batch_count" (0 if absent), is replaced by a loaded entry's own
     * count, and is restored by clearFields.
     */
    private var batchCount = 0
    private var weightId: String? = null
    private lateinit var viewModel: WeightViewModel
    private var panel: ExpandableLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(requireActivity()).get(WeightViewModel::class.java)
        batchCount = requireActivity().intent.getIntExtra("batch_count", 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_weight_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextInputLayout>(R.id.weight_label_count).markRequired()
        requireView().findViewById<TextInputLayout>(R.id.weight_label_date).markRequired()

        panel = view.findViewById(R.id.weight_form_panel)
        // Closing the panel through the view model also wipes the inputs and the view model's
        // selection.
        viewModel.isFormOpen.observe(viewLifecycleOwner, Observer { isOpen ->
            panel?.setExpanded(isOpen)
            if (!isOpen)
                clearFields()
        })
        // A null date, such as the one clearFields sends, leaves the field unchanged.
        viewModel.mDate.observe(viewLifecycleOwner, Observer { d ->
            d?.let {
                mDate = it
                requireView().findViewById<DatePickerEditText>(R.id.weight_input_date).setText(mDate)
            }
        })
        // A null batch id becomes "0", so once this has emitted, batchId is never null.
        viewModel.batchId.observe(viewLifecycleOwner, Observer { newBatchId -> batchId = newBatchId ?: "0" })
        viewModel.weight.observe(viewLifecycleOwner, Observer { it ->
            it?.let {
                // Keeping the id makes the next save reuse it instead of generating a UUID.
                weightId = it.id
                batchCount = it.batchCount
                // Example: a stored weight of 1.25 is shown as 1250.0.
                requireView().findViewById<DatePickerEditText>(R.id.weight_input_date).setText(it.date)
                // stored in kilograms, shown in grams
                requireView().findViewById<TextInputEditText>(R.id.weight_input_count).setText((it.weight * 1000).toString())
            }
        })

        requireView().findViewById<Button>(R.id.weight_save).apply {
            setOnClickListener {
                validateAndSave()
            }
        }
        requireView().findViewById<Button>(R.id.weight_discard).apply {
            setOnClickListener { clearFields() }
        }
    }


    private fun validateAndSave() {
        val date = requireView().findViewById<DatePickerEditText>(R.id.weight_input_date)
        mDate = date.text.toString().trim()
        val weightInput = requireView().findViewById<TextInputEditText>(R.id.weight_input_count)
        mWeight = weightInput.text.toString().trim()
        // Each failed check puts its message on its own label and returns, so the date is checked
        // before the weight.
        if (mDate.isNullOrEmpty()) {
            val requiredMessageCount = requireView().findViewById<TextInputLayout>(R.id.weight_label_date)
            requiredMessageCount.error = "Date is required"
            return
        }
        // Empty text, text that does not parse (toFloatOrNull gives null, treated as 0) and zero
        // or negative values all fail, e.g. "abc" or "-5".
        if ((mWeight == null || mWeight!!.isEmpty()) || (mWeight?.toFloatOrNull()
                ?: 0F) <= 0.0F) {
            val requiredMessageCount = requireView().findViewById<TextInputLayout>(R.id.weight_label_count)
            requiredMessageCount.error = "Add valid weight"
            return
        }
        // Example: an input of "1250" is saved as 1.25; the id comes from the entry being edited
        // or is a new random UUID.
        val weight = Weight(
                weightId ?: UUID.randomUUID().toString(),
                batchId!!,
                mWeight!!.toFloat() / 1000,
                mDate!!,
                batchCount
        )
        viewModel.save(weight)
        clearFields()
    }


    /**
     * Needs onViewCreated to have run, because it reads views and collapses panel with a non-null
     * assertion.
     */
    private fun clearFields() {
        KeyBoard.hideSoftKeyboard(requireActivity())
        requireView().findViewById<DatePickerEditText>(R.id.weight_input_date).setText(null as CharSequence?)
        requireView().findViewById<TextInputEditText>(R.id.weight_input_count).setText(null as CharSequence?)
        viewModel.setDate(null)
        viewModel.setWeightId(null)
        weightId = null
        // Undoes a batch count taken from an edited entry, so the next new entry uses the intent's
        // default again.
        batchCount = requireActivity().intent.getIntExtra("batch_count", 0)
        panel!!.collapse()
    }
}
