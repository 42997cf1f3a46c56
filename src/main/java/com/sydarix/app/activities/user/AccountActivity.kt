/*
 * Shows the signed-in user's name and email from UserViewModel and saves a changed name. The
 * observer is registered before setUserId hands over the id from PreferenceUtils, and a null user
 * leaves the fields untouched. Save checks that the trimmed name is not blank, then calls
 * saveUserName, whose callback shows a toast.
 */
package com.sydarix.app.activities.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.viewmodels.UserViewModel

/**
 * The logged-in user's profile; the name can be changed and saved.
 */
class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val name = findViewById<EditText>(R.id.account_name)
        val nameLabel = findViewById<TextInputLayout>(R.id.account_name_label)
        val email = findViewById<TextView>(R.id.account_email)

        // Created without a factory, so the provider's default factory builds UserViewModel.
        val viewModel = ViewModelProvider(this).get(UserViewModel::class.java)
        // A null user is skipped. A non-null one overwrites whatever is in the name field.
        viewModel.user.observe(this) { user ->
            if (user != null) {
                name.setText(user.name)
                email.text = user.email
            }
        }
        viewModel.setUserId(PreferenceUtils.getUserId())

        findViewById<Button>(R.id.account_save).setOnClickListener {
            val newName = name.text.toString().trim()
            // A name of only spaces is blank after trim. The error stays on the field until a
            // valid save clears it.
            if (newName.isEmpty()) {
                nameLabel.error = getString(R.string.error_empty_name)
                return@setOnClickListener
            }
            nameLabel.error = null
            // The saved toast appears only when the view model calls this lambda.
            viewModel.saveUserName(newName) {
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }
}
