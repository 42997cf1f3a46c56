/*
 * Shows a vaccination form, checks its input and hands the cleaned values to a presenter, then
 * closes the host activity. A presenter must be injected through setPresenter before onResume,
 * which calls its start method. The presenter can fill the fields back in through the setter
 * methods. On save, isFormValid reads every field into the member variables, and save then passes
 * those values on. The recurrent checkbox shows or hides the interval inputs and decides whether
 * the interval is kept.
 */
package com.sydarix.app.fragments.vaccination

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.VaccinationFromContract
import com.sydarix.app.utils.Validator

class VaccinationFormFragment : BaseFragment(), VaccinationFromContract.View {
    /**
     * These hold the trimmed field values from the most recent isFormValid call and are only
     * meaningful after it runs.
     */
    private var mVaccine: String? = null
    private var mAge: String? = null
    private var mMethod: String? = null
    private var mInfection: String? = null
    private var mThenEvery: String? = null
    private var mIsRecurrent: Boolean = false

    /**
     * Stays null until setPresenter is called, and onResume and save dereference it with !!, so a
     * missing presenter throws there.
     */
    private var mPresenter: VaccinationFromContract.Presenter? = null

    override fun isActive(): Boolean {
        return isAdded
    }

    /**
     * Returns true only if disease, age and method all pass; vaccine and interval never block
     * saving and are normalised instead. Each call overwrites every member value.
     */
    private fun isFormValid(): Boolean {
        var isValid = true
        // The trim predicate drops leading and trailing characters at or below a space, control
        // characters included, so "  BCG\n" becomes "BCG"; the !! throws if the field's text is
        // null.
        mVaccine = requireView().findViewById<TextInputEditText>(R.id.vaccination_input_vaccine).text!!
                .toString().trim { it <= ' ' }
        mAge = requireView().findViewById<TextInputEditText>(R.id.vaccination_input_age).text!!
                .toString().trim { it <= ' ' }
        mMethod = requireView().findViewById<TextInputEditText>(R.id.vaccination_input_method).text!!
                .toString().trim { it <= ' ' }
        mInfection = requireView().findViewById<TextInputEditText>(R.id.vaccination_input_diease).text!!
                .toString().trim { it <= ' ' }
        mThenEvery = requireView().findViewById<TextInputEditText>(R.id.vaccination_input_then).text!!
                .toString().trim { it <= ' ' }

        // Old errors are cleared first so a corrected field loses its message, and all three
        // checks then run so every failing field is flagged at once.
        requireView().findViewById<TextInputLayout>(R.id.vaccination_label_disease).error = null
        requireView().findViewById<TextInputLayout>(R.id.vaccination_label_age).error = null
        requireView().findViewById<TextInputLayout>(R.id.vaccination_label_method).error = null

        if (!Validator.isValidWord(mInfection)) {
            requireView().findViewById<TextInputLayout>(R.id.vaccination_label_disease)
                    .error = "Please add a disease."
            isValid = false
        }

        if (!Validator.isValidNumber(mAge)) {
            requireView().findViewById<TextInputLayout>(R.id.vaccination_label_age)
                    .error = "Please add the age of vaccination"
            isValid = false
        }

        if (!Validator.isValidWord(mMethod)) {
            requireView().findViewById<TextInputLayout>(R.id.vaccination_label_method)
                    .error = "Please add a vaccination method."
            isValid = false
        }

        // A valid repeat interval with the recurrent box checked makes the vaccination recurrent
        if (!requireView().findViewById<CheckBox>(R.id.is_recurrent_input).isChecked ||
                !Validator.isValidNumber(mThenEvery)) {
            // An invalid or blank interval is stored as an empty string, so a non-number never
            // reaches the presenter. An unchecked recurrent box is treated the same way.
            mThenEvery = ""
            mIsRecurrent = false
        } else {
            mIsRecurrent = true
        }

        // A vaccine name that fails the word check is saved as "none" rather than rejecting the
        // form.
        if (!Validator.isValidWord(mVaccine)) {
            mVaccine = "none"
        }

        return isValid
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_vaccination_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener fires only when the state changes, so setThenEvery toggling the box also
        // updates the interval inputs' visibility through check.
        requireView().findViewById<CheckBox>(R.id.is_recurrent_input).setOnCheckedChangeListener { compoundButton, b ->
            check(b)
        }

        requireView().findViewById<Button>(R.id.vaccination_save_btn).setOnClickListener {
            save()
        }
        requireView().findViewById<Button>(R.id.vaccination_cancel_btn).setOnClickListener {
            close()
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first one.
        mPresenter!!.start()
    }

    override fun setPresenter(presenter: VaccinationFromContract.Presenter) {
        mPresenter = presenter
    }

    override fun showEmptyVaccinationError() {
    }

    override fun showVaccinationList() {
    }

    override fun setVaccine(name: String) {
        requireView().findViewById<TextInputEditText>(R.id.vaccination_input_vaccine).setText(name)
    }

    override fun setDisease(quantity: String) {
        requireView().findViewById<TextInputEditText>(R.id.vaccination_input_diease).setText(quantity)
    }

    override fun setMethod(rate: String) {
        requireView().findViewById<TextInputEditText>(R.id.vaccination_input_method).setText(rate)
    }

    override fun setAge(age: String) {
        requireView().findViewById<TextInputEditText>(R.id.vaccination_input_age).setText(age)
    }

    override fun setDescription(description: String) {
    }

    override fun setThenEvery(every: String) {
        requireView().findViewById<TextInputEditText>(R.id.vaccination_input_then).setText(every)
        // A non-empty interval checks the box and "" unchecks it, mirroring isFormValid, which
        // stores a non-recurrent interval as "".
        requireView().findViewById<CheckBox>(R.id.is_recurrent_input).isChecked = every.isNotEmpty()
    }

    override fun setFrom(from: String) {
    }

    internal fun save() {
        if (isFormValid()) {
            // The order is age, interval, disease, vaccine, method, then the flag, and it must
            // match the presenter's parameter order.
            mPresenter!!.saveVaccination(mAge, mThenEvery,
                mInfection, mVaccine, mMethod, mIsRecurrent)
            // The activity closes only after a valid save; an invalid form stays open showing its
            // errors.
            requireActivity().finish()
        }
    }

    /**
     * Discards the input without calling the presenter.
     */
    internal fun close() {
        requireActivity().finish()
    }

    internal fun check(isChecked: Boolean) {
        // GONE also frees the layout space, unlike INVISIBLE.
        requireView().findViewById<LinearLayout>(R.id.recurrent_inputs).visibility =
            if(isChecked) View.VISIBLE else View.GONE
    }

    companion object {
        fun newInstance(): VaccinationFormFragment {
            // The bundle is left empty, and nothing in this fragment reads its arguments.
            val args = Bundle()

            val fragment = VaccinationFormFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
