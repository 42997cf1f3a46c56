/*
 * Collects a name, email and password, checks them locally, and registers the user through a
 * UserRepository that reports back through this activity's UserCallBack methods. The password
 * field's done action and the sign-in button both lead into attemptRegister, which either marks
 * invalid fields and focuses one, or shows the progress view and calls register. onSuccess opens
 * the batch list and closes this screen, while onError restores the form and shows the message in
 * a Snackbar.
 */
package com.sydarix.app.activities.user

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.R
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.User
import com.sydarix.app.data.repository.UserRepository
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.KeyBoard

import kotlinx.android.synthetic.main.activity_register.*

class RegisterActivity  : AppCompatActivity(), UserDataSource.UserCallBack {


    companion object {
        fun start(context: Context) {
            val starter = Intent(context, RegisterActivity::class.java)
            context.startActivity(starter)
        }
    }


    private lateinit var userRepository: UserRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)

        symbol.setFragmentManager(supportFragmentManager)

        password.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView:TextView?, id:Int, keyEvent: KeyEvent?) :Boolean {
                // Both the keyboard's done action and IME_NULL (sent for Enter on a hardware
                // keyboard) start registration; returning false lets the default handling run as
                // well.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptRegister()
                }
                return false
            }

        })


        email_sign_in_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                attemptRegister()
            }
        })


        // register reads this field, and no click or editor action can reach the listeners before
        // onCreate returns.
        userRepository = RepositoryUtils.getUserRepo(this)

    }

    /**
     * Attempts to register the account specified by the form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private  fun attemptRegister() {
        KeyBoard.hideSoftKeyboard(this)

        // Reset errors.

        email_label.error = null
        password_label.error = null
        // Store values at the time of the register attempt.
        val email = email.text.toString().trim { it <= ' ' }
        val password = password.text.toString().trim { it <= ' ' }
        val name = name.text.toString().trim { it <= ' ' }

        // Each check runs even after an earlier one fails, so every bad field shows its error at
        // once. focusView is overwritten each time, so focus goes to the last failing field in the
        // order name, email, password; an empty name and a 5-character password focus the
        // password.
        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(name)) {
            name_label.error = "Please add a valid name"
            focusView = this.name
            cancel = true
        }else
        {
            name_label.error = null
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            email_label.error = "Please use a valid email"
            focusView = this.email
            cancel = true
        } else if (!isEmailValid(email)) {
            email_label.error = "Please use a valid email"
            focusView = this.email
            cancel = true
        }
        else
        {
            email_label.error = null
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            password_label.error = "Please set a valid password"
            focusView = this.password
            cancel = true
        } else if (password.length < 6) {
            password_label.error = "Password must be at least 6 characters"
            focusView = this.password
            cancel = true
        }else
        {
            password_label.error = null
        }



        // cancel is only ever set together with focusView, so the non-null assertion below holds.
        if (cancel) {
            // There was an error; don't attempt register and focus the
            // form field with an error.

            focusView!!.requestFocus()
        } else {
            // Show a progress spinner and start the registration.
            showProgress(true)
            register(name, email, "none",  password);
        }
    }

    //Calling the register API
    private fun register( name:String, email:String,  phone:String,
                          password:String) {
        showProgress(true)
        val newUser = User(null, name, email, password, phone)


        // The stored token becomes "0" before the request is made, so any earlier value is gone
        // whether registration succeeds or fails.
        Prefs.putString("token", "0")

        // The outcome comes back through onSuccess or onError on this activity.
        userRepository.register(newUser, this)
    }









    // Only the presence of an @ is checked, so "a@" passes and "ab.com" fails.
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    private fun isPasswordValid(password: String): Boolean {
        return password.length >= 4
    }

    /**
     * Shows the progress UI and hides the register form.
     */
    private fun showProgress(show: Boolean) {
        // Each view's visibility is switched at once and set again when its fade ends. Both fades
        // last the platform's short animation time, and the form and the progress view always end
        // in opposite states.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        login_form!!.visibility = if (show) View.GONE else View.VISIBLE
        login_form!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                login_form!!.visibility = if (show) View.GONE else View.VISIBLE
            }
        })

        login_progress!!.visibility = if (show) View.VISIBLE else View.GONE
        login_progress!!.animate().setDuration(shortAnimTime.toLong()).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                login_progress!!.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    //When registration is successful
    override fun onSuccess(user: User?) {

        showProgress(false)
        // finish() removes the form from the back stack, so Back from the batch list does not
        // return here.
        BatchListActivity.start(this)
        finish()
    }

    override fun onError(message: String)
    {
        showProgress(false)
        showError(message)
    }

    private fun showError(message: String) {
        // The email field only anchors the Snackbar, which uses it to find a parent view to show
        // in.
        Snackbar.make(email, message, Snackbar.LENGTH_LONG).show()
    }

    fun hideSoftKeyboard() {
        // toggleSoftInput flips the keyboard state: it shows the keyboard when it is hidden and
        // hides it when it is shown.
        val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0)
    }

}
