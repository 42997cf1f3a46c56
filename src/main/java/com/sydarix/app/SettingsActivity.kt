/*
 * Lists the settings entries in a RecyclerView and acts on the one tapped. The adapter is given
 * this activity, and its onListFragmentInteraction matches an entry's name to open a screen, a
 * share chooser, an external chat link or the logout dialog. Logout clears preferences and the
 * batch and farm caches only after the user repository reports success.
 */
package com.sydarix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.activities.farm.FarmDetailsActivity
import com.sydarix.app.activities.user.AccountActivity
import com.sydarix.app.activities.user.LoginActivity
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.farm.FarmFragment
import com.sydarix.app.ui.adapters.SettingsAdapter

/**
 * The settings list (Features.SETTINGS_ITEMS); each item leads where its name says.
 */
class SettingsActivity : AppCompatActivity(), FarmFragment.OnListFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(R.id.settings_list).apply {
            layoutManager = LinearLayoutManager(this@SettingsActivity)
            // Passes this activity, which implements onListFragmentInteraction, as the adapter's
            // listener argument.
            adapter = SettingsAdapter(Features.SETTINGS_ITEMS, this@SettingsActivity)
        }
    }

    override fun onListFragmentInteraction(item: Features.FeatureItem?) {
        // Matches on the exact name text, so a null item or a name with no branch does nothing.
        // The Farm entry opens the farm id held in PreferenceUtils.
        when (item?.name) {
            "Account" -> AccountActivity.start(this)
            "Farm" -> FarmDetailsActivity.start(this, PreferenceUtils.farmId)
            "Contact Us" -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + CONTACT_NUMBER)))
            "share" -> share()
            "About" -> PrivacyPolicy.start(this)
            "Log out" -> logout()
        }
    }

    /**
     * Builds a plain-text message from the share_text string with this app's package name filled
     * in. It goes through a chooser, so the user picks the target app.
     */
    private fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, packageName))
        startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Asks for confirmation first, since logging out removes local data. Cancel only dismisses the
     * dialog.
     */
    private fun logout() {
        AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout? All your data will be removed from this device!")
            .setPositiveButton("Continue") { _, _ ->
                RepositoryUtils.getUserRepo(this).logOut(object : UserDataSource.UserCallBack {
                    // Runs only after the repository logout succeeds. Preferences are cleared
                    // first, then the batch memory cache and the farm cache are dropped, and only
                    // then does the login screen open.
                    override fun onSuccess(user: User?) {
                        Prefs.clear()
                        RepositoryUtils.getBatchRepo(this@SettingsActivity).clearMemoryCache(false)
                        RepositoryUtils.getFarmRepo(this@SettingsActivity).clearCache()
                        LoginActivity.start(this@SettingsActivity)
                        // Finishes this activity and those below it in the task with the same
                        // affinity, so Back from login does not lead back into the signed-out
                        // screens.
                        finishAffinity()
                    }

                    // On failure nothing local is cleared; only the message is shown.
                    override fun onError(message: String) {
                        Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_LONG).show()
                    }
                })
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes this screen, but the result of super is still returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Appended to the chat link opened by the Contact Us entry.
         */
        private const val CONTACT_NUMBER = "256700000000"

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
