/*
 * Hosts the app's main screen: once the user is logged in and a farm is chosen, it swaps one of
 * three fragments (activity log, batch list, farm features) into a single frame as the bottom
 * navigation tab changes. The selected tab index is kept in position, saved across recreation, and
 * used to decide whether a farm switch must reach the batch list presenter, which exists only
 * after the Batches tab has been built. The options menu leads to other screens, logout, sharing
 * and a wa.me chat link. A Firestore snapshot listener registered in onCreate and removed in
 * onDestroy keeps that link's phone number current.
 */
package com.sydarix.app.activities.batch

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.Features
import com.sydarix.app.PrivacyPolicy
import com.sydarix.app.R
import com.sydarix.app.SettingsActivity
import com.sydarix.app.SetupActivity
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.activities.BillingActivity
import com.sydarix.app.activities.ExpensesActivity
import com.sydarix.app.activities.SalesActivity
import com.sydarix.app.activities.StoresActivity
import com.sydarix.app.activities.farm.ExportActivity
import com.sydarix.app.activities.farm.FarmDetailsActivity
import com.sydarix.app.activities.user.AccountActivity
import com.sydarix.app.activities.user.LoginActivity
import com.sydarix.app.activities.vaccination.VaccinationScheduleActivity
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.batch.ActivityLogFragment
import com.sydarix.app.fragments.batch.BatchListFragment
import com.sydarix.app.fragments.farm.FarmFragment
import com.sydarix.app.fragments.farm.FarmListFragment
import com.sydarix.app.presenters.BatchListPresenter
import com.sydarix.app.services.Alarm
import kotlinx.android.synthetic.main.activity_batch_list.*

class BatchListActivity : BaseActivity(), BatchListFragment.OnBatchListInteractionListener,
    FarmListFragment.OnListFragmentInteractionListener,
    FarmFragment.OnListFragmentInteractionListener {

    // Created afresh by each showBatchList call and tied to that call's fragment, so it stays null
    // until the Batches tab has been shown once.
    private var batchListPresenter: BatchListPresenter? = null

    private var optionMenu: Menu? = null
    // Index of the selected bottom tab: 0 is Activities, 1 is Batches and 2 is Farm. It starts on
    // Batches.
    private var position = 1
    // Fallback number for contactUs, replaced whenever the Firestore document supplies one.
    private var contactNumber = "256700000000"
    // Handle for the snapshot listener, kept so onDestroy can detach it.
    private var contactRegistration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_list)
        // Runs before the login check, so it is called even when the activity redirects straight
        // away.
        Alarm.setAlarm(this)

        // Each redirect returns right after finish(), so no views are set up and no listener is
        // registered for an activity that is closing.
        if (PreferenceUtils.isNotLoggedIn()) {
            LoginActivity.start(this)
            finish()
            return
        }

        // An empty farm id means no farm has been chosen yet, so setup runs first.
        if (PreferenceUtils.farmId == "") {
            SetupActivity.start(this)
            finish()
            return
        }

        // The built-in title is blanked so only the custom toolbar_title view shows text.
        toolbar.title = ""
        setSupportActionBar(toolbar)

        val typeface = Typeface.createFromAsset(assets, "fonts/Nunito-Black.ttf")
        toolbar_title.typeface = typeface
        new_batch_button.setOnClickListener { add() }

        // The tabs are added before currentItem is set below, so the restored index refers to an
        // existing item.
        initBottomNavigation()

        // After a rotation or a restore, the saved tab replaces the default of 1.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position")
        }
        bottom_nav.currentItem = position
        // The frame is filled by this explicit call, and the tab listener handles later taps.
        showCurrentPosition(position)

        // Placed after the early returns, so a redirected activity never registers the listener.
        getContactNumber()
    }

    // Any index outside 0..2 leaves the frame as it is.
    private fun showCurrentPosition(position: Int) {
        when (position) {
            0 -> showLogs()
            1 -> showBatchList()
            2 -> showFarm()
        }
    }

    // Stores the tab for onCreate to restore; for example, with the Farm tab open, a rotation
    // reopens index 2.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("position", position)
        super.onSaveInstanceState(outState)
    }

    // Opened from here rather than through the presenter, whose batch list fragment is gone while
    // another tab shows.
    internal fun add() {
        BatchFormActivity.start(this, null)
    }

    // Catches a logout that happened while another screen was on top; the activity is then closed.
    override fun onResume() {
        super.onResume()

        if (PreferenceUtils.isNotLoggedIn()) {
            LoginActivity.start(this)
            finish()
        }
    }

    // Only the batch list fragment raises this callback, and showBatchList creates the presenter
    // at the same time, so the presenter is set here.
    override fun onBatchListFragmentInteraction(batch: Batch) {
        batchListPresenter!!.openBatchDetails(batch)
    }

    // GONE, rather than INVISIBLE, also frees the spinner's layout space.
    override fun showProgress(isLoading: Boolean) {
        if (isLoading)
            sync_progress.visibility = View.VISIBLE
        else
            sync_progress.visibility = View.GONE
    }

    // Each visit builds a new fragment and presenter and reads the farm id from preferences at
    // that moment, so a farm chosen while another tab showed is picked up here. commitNow makes
    // the swap synchronous, so the fragment is attached before the method returns.
    private fun showBatchList() {
        val batchListFragment = BatchListFragment.newInstance()
        val farmId = PreferenceUtils.farmId
        val repository = RepositoryUtils.getBatchRepo(this)

        batchListPresenter =
            BatchListPresenter(farmId, false, repository, batchListFragment)
        supportFragmentManager.beginTransaction().replace(R.id.home_frame, batchListFragment)
            .commitNow()
        toolbar_title.text = getString(R.string.batches)
    }

    private fun showLogs() {
        val farmId = PreferenceUtils.farmId
        val logFragment = ActivityLogFragment.newInstance(farmId)
        supportFragmentManager.beginTransaction().replace(R.id.home_frame, logFragment).commitNow()
        toolbar_title.text = getString(R.string.activities)
    }

    private fun showFarm() {
        val farmFragment = FarmFragment.newInstance(1)
        supportFragmentManager.beginTransaction().replace(R.id.home_frame, farmFragment).commitNow()
        toolbar_title.text = getString(R.string.farm)
    }

    // The menu is rebuilt through this method after each tab change, because onTabSelected calls
    // invalidateOptionsMenu.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_batch, menu)
        optionMenu = menu
        return true
    }

    // Each matched item starts its action and then still falls through to the superclass, so the
    // result is the base class's return value.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_logout -> logout()
            R.id.action_farm_settings -> SettingsActivity.start(this)
            R.id.action_add_batch -> add()
            R.id.action_archived -> ArchivedBatchesActivity.start(this, PreferenceUtils.farmId)
            R.id.action_account -> AccountActivity.start(this)
            // Shown as a dialog under the "farms" tag, which onFarmListFragmentInteraction looks
            // up to dismiss it.
            R.id.action_farms -> FarmListFragment.newInstance()
                .show(supportFragmentManager, "farms")
            R.id.nav_about -> PrivacyPolicy.start(this)
            R.id.nav_share -> share()
            R.id.action_upgrade -> BillingActivity.start(this)
            R.id.nav_whatsapp -> contactUs()
        }
        return super.onOptionsItemSelected(item)
    }

    // The user confirms first because a successful logout wipes preferences and the batch and farm
    // caches on this device.
    private fun logout() {
        val userRepository = RepositoryUtils.getUserRepo(this)
        val optionDialogBuilder = AlertDialog.Builder(this)
        optionDialogBuilder.setTitle("Logout")
        optionDialogBuilder.setMessage("Are you sure you want to logout? All your data will be removed from this device!")
        optionDialogBuilder.setPositiveButton("Continue") { _, _ ->
            showProgress(true)
            userRepository.logOut(object : UserDataSource.UserCallBack {
                override fun onSuccess(user: User?) {
                    showProgress(false)

                    // clear any local stored data
                    Prefs.clear()
                    RepositoryUtils.getBatchRepo(this@BatchListActivity)
                        .clearMemoryCache(false)
                    RepositoryUtils.getFarmRepo(this@BatchListActivity)
                        .clearCache()

                    // Local data is cleared before the login screen starts and this activity
                    // finishes, so the next session begins with nothing stored.
                    LoginActivity.start(this@BatchListActivity)
                    finish()
                }

                // On failure the spinner is hidden, the error shown, and the user stays logged in.
                override fun onError(message: String) {
                    showProgress(false)
                    Toast.makeText(this@BatchListActivity, message, Toast.LENGTH_LONG).show()
                }
            })
        }
        optionDialogBuilder.setNegativeButton("Cancel") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        optionDialogBuilder.create().show()
    }

    private fun share() {
        // Appending the package name makes the store link point at whichever app is installed;
        // parsing and calling toString return the same text.
        val shareBody = Uri.parse(
            "Hey, I use the Poultry Batch Manager App for Android phones to keep my poultry records and I find it very helpful, " +
                    "please try it out. https://play.google.com/store/apps/details?id=" + packageName
        ).toString()
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, "Share"))
    }

    private fun contactUs() {
        val url =
            "https://wa.me/" + contactNumber.replace("+", "")
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    // The farm is saved to preferences first, then the presenter is pointed at it when the
    // Batches tab shows; otherwise that tab's next showBatchList reads the saved farm. The cast
    // assumes the "farms" tag belongs to the FarmListFragment opened from the menu.
    override fun onFarmListFragmentInteraction(item: Farm) {
        PreferenceUtils.setFarm(item)
        if (position == 1) batchListPresenter!!.setFarm(item.id)

        val fragment = supportFragmentManager.findFragmentByTag("farms")
        (fragment as FarmListFragment).dismiss()
    }

    // Matches on the feature's name, so a name not listed here does nothing.
    override fun onListFragmentInteraction(item: Features.FeatureItem?) {
        when (item!!.name) {
            "Vaccination" -> VaccinationScheduleActivity.start(this, "", "")
            "Expenses" -> ExpensesActivity.start(this, "0", "Farm")
            "Stores" -> StoresActivity.starts(this, "0", "Stores")
            "Preferences" -> FarmDetailsActivity.start(this, PreferenceUtils.farmId)
            "Sales" -> SalesActivity.start(this, "0", "Farm")
            "Export" -> ExportActivity.starts(
                this, PreferenceUtils.farmId
            )
        }
    }

    // Opens details for the tapped farm, which need not be the one saved in preferences.
    override fun onSettings(item: Farm) {
        FarmDetailsActivity.start(this, item.id)
    }

    // Items are added in this order so their indexes match showCurrentPosition: 0 Activities, 1
    // Batches, 2 Farm.
    private fun initBottomNavigation() {
        val item1: AHBottomNavigationItem =
            AHBottomNavigationItem("Activities", R.drawable.ic_activity)
        val item2: AHBottomNavigationItem =
            AHBottomNavigationItem("Batches", R.drawable.ic_action_batches)
        val item3: AHBottomNavigationItem =
            AHBottomNavigationItem("Farm", R.drawable.ic_home)

        bottom_nav.addItem(item1)
        bottom_nav.addItem(item2)
        bottom_nav.addItem(item3)

        // Default highlight on Batches, which onCreate then overrides with the saved position.
        bottom_nav.currentItem = 1

        bottom_nav.setTitleTextSizeInSp(14f, 14f)
        bottom_nav.defaultBackgroundColor = ContextCompat.getColor(
            this,
            R.color.colorOrangeLight
        )

        bottom_nav.accentColor = ContextCompat.getColor(
            this,
            R.color.colorOrange
        )

        bottom_nav.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                // Saved before the swap so that onSaveInstanceState and
                // onFarmListFragmentInteraction see the new tab. wasSelected is ignored, so
                // tapping the current tab again rebuilds its fragment.
                this@BatchListActivity.position = position

                showCurrentPosition(position)

                invalidateOptionsMenu()

                return true
            }

        })
    }

    // Firestore delivers the current document and then each change to it. Only a snapshot whose
    // data holds a number updates contactNumber; otherwise the previous value stays. The try/catch
    // covers exceptions thrown while registering.
    private fun getContactNumber() {
        try {
            val firestore = FirebaseFirestore.getInstance()
            contactRegistration = firestore.collection("contacts").document("contact")
                .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                    override fun onEvent(
                        snapshot: DocumentSnapshot?,
                        e: FirebaseFirestoreException?
                    ) {
                        if (snapshot != null) {
                            contactNumber = snapshot.data?.get("number") as String? ?: contactNumber
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Removing the listener before super stops updates from reaching a destroyed activity.
    override fun onDestroy() {
        contactRegistration?.remove()
        contactRegistration = null
        super.onDestroy()
    }

    override fun showAd() {}

    companion object {

        /**
         * CLEAR_TOP closes any activities stacked above an existing instance in the task, so the
         * main screen comes back on top.
         */
        fun start(context: Context) {
            val intent = Intent(context, BatchListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }
    }
}
