package com.sydarix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Calendar

class PrivacyPolicy : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        // The title is set on the Toolbar before it becomes the action bar.
        findViewById<Toolbar>(R.id.toolbar).title = "About"
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Tapping the text opens the policy page in whatever app handles ACTION_VIEW for that URL.
        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://poultry-app.example/privacy_policy.html")
            startActivity(intent)
        }

        // If the package lookup fails, the version view keeps its layout text and only the stack
        // trace is printed.
        try {
            findViewById<TextView>(R.id.version).text = String.format(
                "Version %s",
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The year comes from the device calendar when the screen is created.
        findViewById<TextView>(R.id.copyRight).text = String.format(
            "Copyright @ %d Poultry Batch Manager",
            Calendar.getInstance().get(Calendar.YEAR)
        )
    }

    /**
     * No item id is checked, so the Up arrow or any other item finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PrivacyPolicy::class.java)
            context.startActivity(intent)
        }
    }
}
