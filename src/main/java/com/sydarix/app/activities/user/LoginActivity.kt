/*
 * Handles sign-in, password reset and the way to registration. The activity is itself the
 * UserCallBack for login. attemptLogin checks both fields, hides the form behind the progress view
 * and calls the repository, and onSuccess or onError switches the form back. A successful login
 * opens SetupActivity and finishes this screen. Password reset uses its own callback, which shows
 * whatever message arrives on the main thread.
 */
package com.sydarix.app.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.SetupActivity
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.User
import com.sydarix.app.data.repository.UserRepository
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.KeyBoard

/**
 * Signs a user in with email and password; on success setup finds or creates the user's farm.
 * Offers a password reset for the typed email and a way to register.
 */
class LoginActivity : AppCompatActivity(), UserDataSource.UserCallBack {

    /**
     * Taken from RepositoryUtils in onCreate and used for both login and password reset.
     */
    private lateinit var userRepository: UserRepository
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var emailLabel: TextInputLayout
    private lateinit var passwordLabel: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        emailLabel = findViewById(R.id.email_label)
        passwordLabel = findViewById(R.id.password_label)
        userRepository = RepositoryUtils.getUserRepo(this)

        findViewById<Button>(R.id.sign_in_button).setOnClickListener { attemptLogin() }
        findViewById<Button>(R.id.forgot_password_button).setOnClickListener { resetPassword() }
        // Login is finished when going to registration, so Back from there does not return here.
        findViewById<Button>(R.id.register_button).setOnClickListener {
            RegisterActivity.start(this)
            finish()
        }
    }

    private fun attemptLogin() {
        KeyBoard.hideSoftKeyboard(this)
        val email = email.text.toString().trim()
        val password = password.text.toString().trim()

        // Both fields are checked before returning, so both errors can show at once. The email
        // check only looks for an @, so "a@" passes. The password is trimmed before its empty
        // check.
        emailLabel.error = if (email.contains("@")) null else getString(R.string.error_invalid_email)
        passwordLabel.error = if (TextUtils.isEmpty(password)) getString(R.string.error_empty_password) else null
        if (emailLabel.error != null || passwordLabel.error != null) return

        // The form stays hidden until the repository answers through onSuccess or onError, which
        // turn progress off.
        showProgress(true)
        userRepository.login(email, password, this)
    }

    private fun resetPassword() {
        val email = email.text.toString().trim()
        if (!email.contains("@")) {
            emailLabel.error = getString(R.string.error_invalid_email)
            return
        }
        emailLabel.error = null
        showProgress(true)
        // The message is shown as given: the REST fallback's refusal of an unknown email comes
        // through onSuccess too, and may come off the main thread.
        userRepository.resetPassword(email, object : UserDataSource.PasswordCallBack {
            override fun onSuccess(message: String) = runOnUiThread {
                showProgress(false)
                showMessage(message)
            }

            // A failure takes the same path as success: progress is turned off and the message
            // shown.
            override fun onError(message: String) = onSuccess(message)
        })
    }

    /**
     * The user object is not used here. SetupActivity takes over, and this screen is finished so
     * Back does not return to login.
     */
    override fun onSuccess(user: User?) {
        showProgress(false)
        SetupActivity.start(this)
        finish()
    }

    override fun onError(message: String) {
        showProgress(false)
        showMessage(message)
    }

    /**
     * The form and the progress view are always opposite: one visible, the other gone.
     */
    private fun showProgress(show: Boolean) {
        findViewById<View>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        findViewById<View>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showMessage(message: String) {
        Snackbar.make(email, message, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }
}
