/*
 * Shows the stores screen for one farm, using the farm name as the toolbar title with up
 * navigation enabled. starts() is the entry point that supplies both extras.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.sydarix.app.R

class StoresActivity : AppCompatActivity() {

    private lateinit var farmId: String
    private lateinit var farmName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stores)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Both extras must be present, as starts() always provides. If either is missing, the !!
        // throws during onCreate.
        farmId = intent.getStringExtra("farm_id")!!
        farmName = intent.getStringExtra("farm_name")!!
        supportActionBar?.let {
            it.title = farmName
            it.setDisplayHomeAsUpEnabled(true)
        }


    }

    /**
     * Home closes the screen, but the call still returns super's result rather than true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun starts(context: Context, farmId: String, farmName: String) {
            val intent = Intent(context, StoresActivity::class.java)
            intent.putExtra("farm_id", farmId)
            intent.putExtra("farm_name", farmName)
            context.startActivity(intent)
        }
    }

}
