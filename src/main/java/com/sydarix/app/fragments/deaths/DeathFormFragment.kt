/*
 * Shows a collapsible form for entering one death record: a date, a count and an optional reason.
 * The presenter is handed in through setPresenter, and the host must implement
 * FormInteractionListener or onAttach throws. Save reads and checks the fields in isFormValid,
 * which stores the trimmed values in the fields that save then passes to the presenter. The
 * presenter drives the view back through setDate, setCount, setComment, clearInputs and
 * toggleExpansion. toggleExpansion opens or closes the panel and tells the host that editing
 * started or ended.
 */
package com.sydarix.app.fragments.deaths

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.DeathFormContract
import com.sydarix.app.ui.components.DatePickerEditText
import com.sydarix.app.ui.components.ValidatorEditText
import com.sydarix.app.utils.Validator

import net.cachapa.expandablelayout.ExpandableLayout

class DeathFormFragment : BaseFragment(), DeathFormContract.View {
    /**
     * Null until setPresenter is called; save and discard dereference it with !!, so it must be
     * set before either button is tapped.
     */
    private var mPresenter: DeathFormContract.Presenter? = null

    /**
     * Filled only by isFormValid, and save reads these values right after that call.
     */
    private var mDate: String? = null
    private var mCount: String? = null
    private var mReason: String? = null

    /**
     * Set in onAttach from the host context, so it exists before any view callback runs.
     */
    private var mListener: DeathFormContract.View.FormInteractionListener? = null

    /**
     * Assigned in onViewCreated; toggleExpansion uses !! on it, so it must not be called before
     * the view exists.
     */
    private var panel: ExpandableLayout? = null

    override fun setPresenter(presenter: DeathFormContract.Presenter) {
        mPresenter = presenter
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_death_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only count and date get the required marking; reason is optional and falls back to
        // "Unknown" in isFormValid.
        val deathCount = requireView().findViewById<TextInputLayout>(com.sydarix.app.R.id.death_label_count)
        deathCount.markRequired()
        val deathDate = requireView().findViewById<TextInputLayout>(com.sydarix.app.R.id.death_label_date)
        deathDate.markRequired()

        // Runs inside onViewCreated because every listener it installs looks up views through
        // requireView.
        prepareValidation()

        panel = view.findViewById(R.id.death_form_panel)
        requireView().findViewById<Button>(R.id.death_save).setOnClickListener {
            save()
        }
        requireView().findViewById<Button>(R.id.death_discard).setOnClickListener {
            discard()
        }
    }

    private fun prepareValidation() {
        // The date field runs its own check and reports through this listener, which sets or
        // clears the error on the wrapping label.
        requireView().findViewById<DatePickerEditText>(R.id.death_input_date).setOnErrorListener(object : ValidatorEditText.ErrorListener {
            override fun onShowError(error: String) {
                requireView().findViewById<TextInputLayout>(R.id.death_label_date).error = error
            }

            override fun onRemoveError() {
                requireView().findViewById<TextInputLayout>(R.id.death_label_date).error = null
            }
        })

        // The count error set by isFormValid stays visible until the user focuses the field again.
        requireView().findViewById<TextInputEditText>(R.id.death_input_count).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                requireView().findViewById<TextInputLayout>(R.id.death_label_count).error = null
            }
        }
    }

    private fun isFormValid(): Boolean {
        var valid = true
        // The trim predicate drops every character at or below a space, which covers control
        // characters as well as blanks; text!! throws if a field has no text object.
        mDate = requireView().findViewById<DatePickerEditText>(R.id.death_input_date).text!!.toString().trim { it <= ' ' }
        mCount = requireView().findViewById<TextInputEditText>(R.id.death_input_count).text!!.toString().trim { it <= ' ' }
        // An invalid count such as "abc" shows an error and marks the form invalid, but checking
        // goes on so the date error can show in the same pass.
        if (!Validator.isValidNumber(mCount)) {
            requireView().findViewById<TextInputLayout>(R.id.death_label_count).error = "Please add how many died."
            valid = false
        }

        mReason = requireView().findViewById<TextInputEditText>(R.id.death_input_reason).text!!.toString().trim { it <= ' ' }
        // A reason that fails the word check never blocks saving; it is replaced with "Unknown".
        if (!Validator.isValidWord(mReason)) {
            mReason = "Unknown"
        }

        // The date is judged by the date field's own isValid flag rather than by the text read
        // above.
        if (!requireView().findViewById<DatePickerEditText>(R.id.death_input_date).isValid) {
            valid = false
        }
        return valid
    }

    override fun showDateError(error: String) {}

    override fun showCommentError(error: String) {}

    override fun showCountError(error: String) {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DeathFormContract.View.FormInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement ExpensesFormInteractionListener")
        }
    }

    private fun save() {
        if (isFormValid()) {
            // This relies on isFormValid having just filled all three fields, and on the count
            // passing isValidNumber before toInt parses it.
            mPresenter!!.save(mDate!!, mCount!!.toInt(), mReason!!)
        }
    }

    private fun discard() {
        // Discard does nothing to the inputs here; closing and clearing the form is left to the
        // presenter.
        mPresenter!!.stopEditing()
    }

    override fun setDate(date: String) {
        requireView().findViewById<DatePickerEditText>(R.id.death_input_date).setText(date)
    }

    override fun setCount(count: String) {
        requireView().findViewById<TextInputEditText>(R.id.death_input_count).setText(count)
    }

    override fun setComment(comment: String) {
        requireView().findViewById<TextInputEditText>(R.id.death_input_reason).setText(comment)
    }

    /**
     * The panel state and the host notification change together, so the host's editing state
     * follows the panel.
     */
    override fun toggleExpansion(expand: Boolean) {
        if (expand) {
            panel!!.expand()
            mListener!!.onStartEditing()
        } else {
            panel!!.collapse()
            mListener!!.onDoneEditing()
        }
    }

    /**
     * Only the count label's error is reset here; the date label's error is cleared through the
     * date field's listener.
     */
    override fun clearInputs() {
        requireView().findViewById<TextInputEditText>(R.id.death_input_count).setText(null as CharSequence?)
        requireView().findViewById<TextInputEditText>(R.id.death_input_reason).setText(null as CharSequence?)
        requireView().findViewById<DatePickerEditText>(R.id.death_input_date).setText(null as CharSequence?)
        requireView().findViewById<TextInputLayout>(R.id.death_label_count).error = null
    }

    override fun setLoadingError() {}
}
