/*
 * Lets a signed-in user unlock the app with a voucher key, carry on with limited use, read why
 * payment is asked for, or log out. A submitted key is trimmed and sent with the user token
 * through PaymentsEndPoints. The JSON reply's "error" flag decides between storing the returned
 * licence in Prefs and opening the batch list, or showing the server's message. A single
 * ProgressDialog is shared by activation and logout and is dismissed in each of their callbacks.
 * The "licence" key in Prefs is written by the free and voucher paths and wiped by logout.
 */
package com.sydarix.app.utils.licence

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.activities.batch.BatchListActivity
import com.sydarix.app.activities.user.LoginActivity
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.ApiUtils
import com.sydarix.app.data.utils.RepositoryUtils
import kotlinx.android.synthetic.main.activity_payment.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaymentsActivity : BaseActivity() {
    /**
     * Assigned in onCreate, so activate must not run before it.
     */
    private lateinit var api: PaymentsEndPoints
    lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        //Payment client
        api = ApiUtils.getEndPoints(PaymentsEndPoints::class.java) as PaymentsEndPoints
        progressDialog = ProgressDialog(this)
        //listen to key entry
        voucher_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Clears any error left by an empty submission as soon as the user edits the key.
            override fun afterTextChanged(editable: Editable) {
                voucher_label.error = null
            }
        })
        why_pay.setOnClickListener { whyPay() }
        use_free.setOnClickListener { userForFree() }
        button_submit_voucher.setOnClickListener { activate() }
    }

    private fun whyPay() {
        WhyPayActivity.start(this)
    }

    private fun userForFree() {
        // Only downgrades when not already "active", so a paid licence survives: "active" stays,
        // while "" or anything else becomes "limited".
        if (Prefs.getString("licence", "") != "active") {
            Prefs.edit().putString("licence", "limited").apply()
        }
        BatchListActivity.start(this)
        // Removes this screen so Back from the batch list does not return here.
        finish()
    }

    private fun activate() {

        //collect voucher_input
        val voucherKey = voucher_input.text.toString().trim { it <= ' ' }
        // The trim drops every character up to space, so input of only blanks counts as empty and
        // shows the error without a network call.
        if (voucherKey.isEmpty()) {
            //invalid
            voucher_label.error = "Please enter a valid Key."
        } else {
            progressDialog.setMessage("Activating licence...")
            progressDialog.show()
            api.activateLicence(PreferenceUtils.getUserToken(), voucherKey).enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    progressDialog.dismiss()
                    Log.d(TAG, "onResponse: " + response.body())
                    // Built once with empty, indefinite text so both outcomes below can reuse it;
                    // it stays until the user taps GOT IT.
                    val snackbar = Snackbar.make(voucher_input, "", Snackbar.LENGTH_INDEFINITE)
                    snackbar.setAction("GOT IT") { snackbar.dismiss() }
                    // A malformed body or a missing "error", "data" or "message" key ends in the
                    // catch and the generic message.
                    try {
                        val responseObject = JSONObject(response.body())
                        // A false "error" means success, and only then is "data" read.
                        if (!responseObject.getBoolean("error")) {
                            val data = responseObject.getJSONObject("data")
                            handleVoucher(data)
                        } else {
                            snackbar.setText(responseObject.getString("message")).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        snackbar.setText("Failed to activate licence please try again later.").show()
                    }
                }

                // Network or conversion failures arrive here instead of onResponse, so the dialog
                // must also be dismissed here.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    progressDialog.dismiss()
                    Snackbar.make(voucher_input, "We are having trouble reaching the server.", Snackbar.LENGTH_LONG).show()
                }
            })
        }
    }

    @Throws(JSONException::class)
    private fun handleVoucher(data: JSONObject) {

        // The value is stored as received, so if it is "active", a later free-use choice will not
        // overwrite it.
        val voucher = data.getString("licence")
        Prefs.putString("licence", voucher)
        BatchListActivity.start(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_licence, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // Both actions still fall through to the superclass call below.
            item.itemId == android.R.id.home -> finish()
            item.itemId == R.id.action_logout -> logout()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun logout() {
        val userRepo = RepositoryUtils.getUserRepo(this)
        AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout? All your data will be removed from this device!")
                .setPositiveButton("Continue") { _, _ ->
                    progressDialog.setMessage("Logging out...")
                    progressDialog.show()
                    // Runs only after the user confirms, with the dialog shown until the
                    // repository reports back.
                    userRepo.logOut(object : UserDataSource.UserCallBack {
                        override fun onSuccess(user: User?) {
                            progressDialog.dismiss()
                            // Clears every Prefs key, including "licence", before the cache is
                            // dropped and login is shown.
                            Prefs.edit().clear().apply()
                            //clear cache data
                            RepositoryUtils.getBatchRepo(this@PaymentsActivity).clearMemoryCache(false)
                            //send to login activity
                            LoginActivity.start(this@PaymentsActivity)
                            finish()
                        }

                        // On failure the user stays on this screen with the repository's message.
                        override fun onError(message: String) {
                            progressDialog.dismiss()
                            Snackbar.make(voucher_input, message, Snackbar.LENGTH_LONG).show()
                        }
                    })
                }
                .setNegativeButton("Cancel") { dialog, _ -> //User cancelled the dialog
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    companion object {
        private val TAG = PaymentsActivity::class.java.simpleName

        /**
         * Exposes start to Java callers as a static method on PaymentsActivity.
         */
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, PaymentsActivity::class.java))
        }
    }

}
