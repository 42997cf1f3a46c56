/*
 * Shows a full-screen dialog with a four-column grid of weeks built from the date of birth, and
 * scrolls toward the initial week, which is highlighted. newInstance stores both values in the
 * arguments, and onCreate reads them back. onViewCreated then passes them, together with the
 * current listener, to the adapter. Grid taps and the this-week button both report through
 * onGoToWeek, while cancel only dismisses the dialog.
 */
package com.sydarix.app.ui.components

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.utils.DateUtils

/**
 * A full-screen dialog showing a grid of weeks to pick from.
 * The picked week is reported to the
 * [WeekPickerDialogFragment.OnListFragmentInteractionListener]
 * set through [setWeekSelectedListener].
 */
class WeekPickerDialogFragment : DialogFragment() {

    private var initialWeek : Int = 0;

    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Set only in onCreate from the arguments; if there are no arguments it stays uninitialized,
     * and onViewCreated throws on the first read.
     */
    private lateinit var dateOfBirth: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
        arguments?.let {
            // The initial week travels under the ARG_COLUMN_COUNT key, as newInstance writes it.
            initialWeek = it.getInt(ARG_COLUMN_COUNT)
            dateOfBirth = it.getString(ARG_DOB)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_weekpickerdialog_list, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set the adapter
        super.onViewCreated(view, savedInstanceState)

        val weekGrid = view.findViewById<RecyclerView>(R.id.week_grid)
        with(weekGrid) {
            layoutManager = GridLayoutManager(context, 4)
        }

        // The adapter keeps whatever listener is set at this moment, so setWeekSelectedListener
        // must run before the view is created for grid taps to be reported.
        weekGrid.adapter = WeekPickerDialogAdapter(
            dateOfBirth,
            initialWeek,
            listener
        )

        // Passes initialWeek as an adapter position, e.g. 10 scrolls to the eleventh cell of the
        // sorted weeks.
        weekGrid.smoothScrollToPosition(initialWeek)

        requireView().findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<Button>(R.id.this_week_button).setOnClickListener {
            // Reports the current age in weeks; the listener must already be set, or the non-null
            // assertion throws.
            listener!!.onGoToWeek(DateUtils.ageWeeksFromDate(dateOfBirth))
        }
    }

    fun setWeekSelectedListener(mListener: OnListFragmentInteractionListener) {
        listener = mListener
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog

        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the listener once the fragment leaves its host.
        listener = null
    }

    /**
     * Receives the week picked in this dialog.
     */
    interface OnListFragmentInteractionListener {
        fun onGoToWeek(week: Int?)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_DOB = "date_of_birth"

        @JvmStatic
        fun newInstance(initialWeek: Int, dateOfBirth: String, ) =
            WeekPickerDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, initialWeek)
                    putString(ARG_DOB, dateOfBirth)
                }
            }
    }
}
