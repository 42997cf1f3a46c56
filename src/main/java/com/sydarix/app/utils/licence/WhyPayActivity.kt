/*
 * Shows a static explanation screen whose toolbar up arrow closes it. The start method opens it
 * from a given context.
 */
package com.sydarix.app.utils.licence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity

/**
 * Explains what the licence pays for.
 */
class WhyPayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_why_pay)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Why pay?"
        setSupportActionBar(toolbar)
        // The action bar is the toolbar set just above, so it is not null here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up only finishes this screen, which returns to whatever lies beneath it rather than
            // to a fixed parent.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WhyPayActivity::class.java))
        }
    }
}
