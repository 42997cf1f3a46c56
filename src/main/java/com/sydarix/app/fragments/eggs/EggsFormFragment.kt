/*
 * Hosts a collapsible form for one egg-production record (date, full trays, loose eggs, damaged
 * eggs) and acts as the View in a presenter contract. The presenter fills the fields through the
 * show methods, clears them with clearInputs and opens or closes the panel with toggleExpansion.
 * The fragment sends save and done actions back to it. On save, isFormValid reads and trims every
 * field, flags a bad date or tray count on its label, and only then are the parsed numbers handed
 * to the presenter. The host activity must implement the form listener, and setPresenter must run
 * before any button is pressed.
 */
package com.sydarix.app.fragments.eggs

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.EggsFormContract
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.ui.components.ValidatorEditText
import com.sydarix.app.utils.Validator

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * A fragment to edit Egg production data
 *
 */
class EggsFormFragment : BaseFragment(), EggsFormContract.View {
    /**
     * Host activity, set in onAttach and told when editing starts or ends.
     */
    private var mListener: EggsFormContract.View.FormInteractionListener? = null
    private var mPanel: ExpandableLayout? = null
    private var mPresenter: EggsFormContract.Presenter? = null

    /**
     * Trimmed field text captured by isFormValid and read by save, kept as strings so the checks
     * run before any integer parsing.
     */
    private var mEggs: String? = null
    private var mTreys: String? = null
    private var mDate: String? = null
    private var mDamage: String? = null

    /**
     * Active only while the fragment is added to its activity.
     */
    override fun isActive(): Boolean = isAdded

    /**
     * Reads all four inputs before checking any of them, and each failing check sets its own label
     * error, so the date and the trays can both be flagged in one pass.
     */
    private fun isFormValid(): Boolean {
        var valid = true
        val dateField = requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date)
        // Trimming with it <= ' ' drops spaces and every control character from both ends.
        mDate = dateField.text!!.toString().trim { it <= ' ' }
        val trimmedTreys = requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys)
        mTreys = trimmedTreys.text!!.toString().trim { it <= ' ' }
        mEggs = requireView().findViewById<TextInputEditText>(R.id.eggs_input_eggs).text!!.toString().trim { it <= ' ' }
        mDamage = requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).text!!.toString().trim { it <= ' ' }

        if (!requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).isValid) {
            val errorLayout = requireView().findViewById<TextInputLayout>(R.id.eggs_label_date)
            errorLayout.error = "Please add a date"
            valid = false
        }
        // A tray count the Validator rejects marks the trays label and fails the form.
        if (!Validator.isValidNumber(mTreys!!)) {
            val errorLayout = requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys)
            errorLayout.error = "Invalid number of treys."
            valid = false
        }
        // Eggs and damage are optional and default to zero
        if (!Validator.isValidNumber(mEggs!!)) {
            // Replacing rejected text with "0" keeps the toInt call in save from seeing input the
            // Validator refused.
            mEggs = "0"
        }
        if (!Validator.isValidNumber(mDamage!!)) {
            mDamage = "0"
        }
        return valid
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eggs_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prepareValidation()
        // The tray hint embeds the eggs-per-tray setting read once here, so a later change to it
        // shows only after the view is recreated.
        requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys)
                .hint = "Number of full trays (${PreferenceUtils.eggsInATray} eggs per tray, change in farm settings)"

        requireView().findViewById<Button>(R.id.eggs_button_save).setOnClickListener { save() }
        requireView().findViewById<Button>(R.id.eggs_button_done).setOnClickListener { done() }
        // The panel is looked up here, so toggleExpansion must not be called before onViewCreated.
        mPanel = view.findViewById(R.id.eggs_form_panel)
    }

    /**
     * The date field reports errors through a callback, and this forwards them to its enclosing
     * TextInputLayout.
     */
    private fun prepareValidation() {
        requireView()
                .findViewById<DatePickerEditText>(R.id.eggs_input_date)
                .setOnErrorListener(
                        object : ValidatorEditText.ErrorListener {
                            override fun onShowError(error: String) {
                                val errorLayout = requireView().findViewById<TextInputLayout>(R.id.eggs_label_date)
                                errorLayout.error = error
                            }

                            override fun onRemoveError() {
                                val errorLayout = requireView().findViewById<TextInputLayout>(R.id.eggs_label_date)
                                errorLayout.error = null //remove error
                            }
                        }
                )

        // The trays error is cleared only when the field gains focus; typing does not re-check it.
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys)
                .setOnFocusChangeListener { _: View?, hasFocus: Boolean ->
                    if (hasFocus) {
                        val errorLayout = requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys)
                        errorLayout.error = null
                    }
                }
        // The keyboard Done action in the damage field saves the form. Returning false leaves the
        // event unconsumed.
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save()
            }
            false
        }
    }

    /**
     * Fails at once with a RuntimeException if the host does not implement the form listener,
     * since done and toggleExpansion use it with !!.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = if (context is EggsFormContract.View.FormInteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement EggsListInteractionListener")
        }
    }

    /**
     * toInt runs only after isFormValid passes, which leaves eggs and damage as numbers the
     * Validator accepted or "0".
     */
    private fun save() {
        if (isFormValid()) {
            mPresenter!!.save(mDate!!, mTreys!!.toInt(), mEggs!!.toInt(), mDamage!!.toInt())
        }
    }

    private fun done() {
        // The presenter stops editing before the host is notified.
        mPresenter!!.stopEditing()
        mListener!!.onDoneEditing()
    }

    override fun showDate(date: String) {
        requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).setText(date)
    }

    override fun showTreys(treys: String) {
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys).setText(treys)
    }

    override fun showEggs(eggs: String) {
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_eggs).setText(eggs)
    }

    override fun showDamage(damage: String) {
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).setText(damage)
    }

    /**
     * Empties all four fields and removes the date and tray errors. Eggs and damage never carry a
     * label error.
     */
    override fun clearInputs() {
        requireView().findViewById<DatePickerEditText>(R.id.eggs_input_date).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_treys).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_eggs).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.eggs_input_damage).setText(null)
        requireView().findViewById<TextInputLayout>(R.id.eggs_label_date).error = null
        requireView().findViewById<TextInputLayout>(R.id.eggs_label_treys).error = null
    }

    override fun showEggError() {
        // The damage input serves as the Snackbar's anchor view.
        Snackbar.make(requireView().findViewById(R.id.eggs_input_damage), "Error getting details", Snackbar.LENGTH_LONG).show()
    }

    /**
     * The order depends on direction. Expanding opens the panel before notifying the host;
     * collapsing notifies the host before closing the panel.
     */
    override fun toggleExpansion(expand: Boolean) {
        if (expand) {
            mPanel!!.expand()
            mListener!!.onStartEditing()
        } else {
            mListener!!.onDoneEditing()
            mPanel!!.collapse()
        }
    }

    override fun setPresenter(presenter: EggsFormContract.Presenter) {
        mPresenter = presenter
    }
}
