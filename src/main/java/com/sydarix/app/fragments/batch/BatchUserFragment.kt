/*
 * Fragment that acts as the View in AddUserContract: it shows a batch's members in a RecyclerView
 * and passes user actions to a presenter supplied through setPresenter. The actions are leaving
 * the batch, choosing how to add someone, entering an email and picking a role. The host activity
 * must implement BatchUserListInteractionListener, which receives progress and has-users signals.
 * The presenter must be set before onResume, because start is called there with a non-null
 * assertion. Adding by email goes from the source chooser to the email dialog, then the role
 * dialog, then the presenter's addUser.
 */
package com.sydarix.app.fragments.batch

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.AddUserContract
import com.sydarix.app.ui.adapters.BatchUsersAdapter

class BatchUserFragment : BaseFragment(), AddUserContract.View {
    private var mListener: BatchUserListInteractionListener? = null
    private var mPresenter: AddUserContract.Presenter? = null
    private var adapter: BatchUsersAdapter? = null
    /**
     * Reports true only while the fragment is added to an activity.
     */
    override fun isActive(): Boolean {
        return isAdded
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so mListener is already set when the adapter receives it.
        // The list stays empty until showBatchUsers supplies data.
        adapter = BatchUsersAdapter(ArrayList(), mListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userList = requireView().findViewById<RecyclerView>(R.id.batch_user_list)
        userList.adapter = adapter
        requireView().findViewById<Button>(R.id.leave_batch_button)
            .setOnClickListener { leaveBatch() }
    }

    private fun leaveBatch() {
        AlertDialog.Builder(requireContext())
            .setTitle(requireActivity().getString(R.string.leave_batch_title))
            .setMessage(requireActivity().getString(R.string.leave_batch_message))
            .setPositiveButton(requireActivity().getString(R.string.leave_confirm)) { dialog: DialogInterface, _ ->
                mPresenter!!.leave(PreferenceUtils.getUserId())
                dialog.dismiss()
            }.setNegativeButton(requireActivity().getString(R.string.cancel)) { dialog: DialogInterface, _ -> dialog.dismiss() }
            .create().show()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the presenter restarts whenever the fragment returns to the
        // foreground.
        mPresenter!!.start()
    }

    override fun showBatchUsers(users: List<BatchUser>) {
        // Replaces the adapter's data, then hides the message view behind the list. It sets the
        // count text from users.size, so three users format the people string with 3.
        adapter!!.updateData(users)
        requireView().findViewById<RecyclerView>(R.id.batch_user_list).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.user_count_text).text =
            String.format(getString(R.string.people), users.size)
        mListener!!.showHasUsers(true)
    }

    override fun showEmailDialog() {
        showInput()
    }

    override fun showRoleDialog(user: String, role: String, type: String, extra: String) {
        // Picking an item calls addUser at once with the chosen role. The values of type and extra
        // are passed through unchanged.
        val roles = BatchUser.ROLES
        val builder = AlertDialog.Builder(requireContext())
        builder.setSingleChoiceItems(
            roles, indexOf(role, roles)
        ) { dialog: DialogInterface, which: Int ->
            mPresenter!!.addUser(user, roles[which], type, extra)
            dialog.dismiss()
        }.create().show()
    }

    /**
     * Returns 0 when the role is absent, so the first entry of ROLES is preselected in that case.
     */
    private fun indexOf(role: String, roles: Array<String>): Int {
        for (i in roles.indices) {
            if (roles[i] == role) {
                return i
            }
        }
        return 0
    }

    override fun showSourceChooser() {
        val options = arrayOf("Add with email", "Choose From Employees")
        AlertDialog.Builder(requireContext())
            .setTitle("Choose source")
            .setItems(options) { dialog: DialogInterface, which: Int ->
                when (which) {
                    // Index 0 starts the email path and 1 starts the employee path. Any other
                    // index does nothing, but the dialog is still dismissed.
                    0 -> mPresenter!!.addyEmail()
                    1 -> mPresenter!!.chooseFromEmployees()
                    else -> {
                    }
                }
                dialog.dismiss()
            }.create().show()
    }

    override fun showProgress(isLoading: Boolean) {
        mListener!!.showProgress(isLoading)
    }

    override fun showError(message: String) {
        Snackbar.make(
            requireView().findViewById(R.id.batch_user_list),
            message,
            Snackbar.LENGTH_LONG
        ).show()
    }

    override fun showSuccessMessage(s: String) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show()
    }

    override fun showNoUsers() {
        mListener!!.showHasUsers(false)
    }

    override fun applyPermissions(role: String) {
        adapter!!.applyPermissions(role)
    }

    override fun showBatches() {
        BatchListActivity.start(requireContext())
    }

    override fun hideLeaveButton() {
        requireView().findViewById<Button>(R.id.leave_batch_button).visibility = View.GONE
    }

    override fun setPresenter(presenter: AddUserContract.Presenter) {
        mPresenter = presenter
    }

    private fun showInput() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Enter a registered user email")
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_input_view, null)
        val editText = dialogLayout.findViewById<EditText>(R.id.dialog_input)
        editText.inputType = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
        builder.setView(dialogLayout)
        // The positive button starts with a null listener, and its real listener is attached after
        // show. Without this, tapping Add would close the dialog even on empty input. getButton
        // only returns the button once the dialog is shown.
        builder.setPositiveButton("Add", null)
        builder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.cancel()
        }
        val dialogInterface = builder.show()
        dialogInterface.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Trims characters up to and including space from both ends. Non-empty input opens the
            // role dialog with Guest preselected, type pbm_user and an empty extra, then closes
            // this dialog. Empty input sets an error and keeps the dialog open.
            val input = editText.text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(input)) {
                showRoleDialog(input, "Guest", "pbm_user", "")
                dialogInterface.cancel()
            } else if (TextUtils.isEmpty(input)) {
                editText.error = "Field must not be empty!"
            } else {
                dialogInterface.cancel()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails with a RuntimeException at attach
        // time, before onCreate uses mListener.
        if (context is BatchUserListInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString() + " should implement BatchUserListInteractionListener"
            )
        }
    }

    /**
     * The host implements this interface. The same listener object is handed to BatchUsersAdapter,
     * and this fragment itself calls only showProgress and showHasUsers.
     */
    interface BatchUserListInteractionListener {
        fun onUpdate(user: BatchUser, role: String)
        fun onRemove(user: BatchUser)
        fun onItemClick(user: BatchUser)
        fun showProgress(isShow: Boolean)
        fun showHasUsers(hasUsers: Boolean)
    }
}
