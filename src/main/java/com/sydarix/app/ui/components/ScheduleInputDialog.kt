/*
 * Shows a full-screen dialog for creating or editing a schedule with a title and a description.
 * The caller sets an OnSubmitSchedule listener and may call edit to preload values. If the view
 * exists, edit writes the values into it. Otherwise they are stored and applied in onViewCreated.
 * Stored values also switch on the delete button and allow delete to reach the listener. This
 * class dismisses itself only on cancel and on the toolbar close icon, never on submit or delete.
 */
package com.sydarix.app.ui.components

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.sydarix.app.R

class ScheduleInputDialog : DialogFragment(), View.OnClickListener {

    private var mListener: OnSubmitSchedule? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removes the title bar and applies the full-screen theme; onStart also stretches the
        // window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.schedule_input_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = context?.getString(R.string.new_schedule)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_action_close)
        // Closing from the toolbar dismisses the dialog without telling the listener.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                this@ScheduleInputDialog.dismiss()
            }
        })

        requireView().findViewById<Button>(R.id.schedule_submit).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.schedule_cancel).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.schedule_delete).setOnClickListener(this)
        // Applies values passed to edit before the view existed.
        mTitle?.let {
            requireView().findViewById<EditText>(R.id.schedule_title_input).setText(it)
        }
        mDescription?.let {
            requireView().findViewById<EditText>(R.id.schedule_description_input).setText(it)
        }
        // The delete button is shown once either value was given, that is, in edit mode.
        if (mDescription != null || mTitle != null)
            requireView().findViewById<Button>(R.id.schedule_delete).visibility = View.VISIBLE

    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.schedule_cancel -> dismiss()
            R.id.schedule_submit -> {
                // submit schedule for processing
                if (isDataValid()) {
                    // The values are passed trimmed, so "  Gym " arrives as "Gym".
                    mListener?.submit(requireView().findViewById<EditText>(R.id.schedule_title_input).text.toString().trim { it <= ' ' },
                            requireView().findViewById<EditText>(R.id.schedule_description_input).text.toString().trim { it <= ' ' })
                }
            }
            R.id.schedule_delete -> {
                // Delete reaches the listener only after edit has been called.
                if ((mTitle != null || mDescription != null) && mListener != null)
                    mListener?.delete()
            }
        }

    }

    /**
     * Both trimmed fields must be non-empty, so text made only of spaces counts as empty.
     */
    private fun isDataValid(): Boolean {
        return (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.schedule_description_input).text.toString().trim { it <= ' ' }) && !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.schedule_title_input).text.toString().trim { it <= ' ' }))
    }

    interface OnSubmitSchedule {
        fun submit(title: String, description: String)
        fun delete()
    }

    fun setListener(listener: OnSubmitSchedule){
        this.mListener = listener
    }

    private var mTitle: String? = null
    private var mDescription: String? = null
    /**
     * Safe to call before or after the view is created, because the stored values cover the first
     * case.
     */
    fun edit(tt: String, dd: String) {
        mTitle = tt
        mDescription = dd
        // The view is null before onCreateView, in which case the values are only stored.
        if(view?.findViewById<EditText>(R.id.schedule_description_input) != null) {
            requireView().findViewById<EditText>(R.id.schedule_description_input).setText(dd)
            requireView().findViewById<Button>(R.id.schedule_delete).visibility = View.VISIBLE
        }
        if(view?.findViewById<EditText>(R.id.schedule_title_input) != null){
            requireView().findViewById<EditText>(R.id.schedule_title_input).setText(tt)
            requireView().findViewById<Button>(R.id.schedule_delete).visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Sets the window to match its parent in both directions, so the dialog covers the
            // whole screen.
            it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

}
