/*
 * Reads and writes app settings in the Prefs key-value store and asks FirebaseAuth about the
 * signed-in user. Each getter returns a fixed default while its key is unset, for example UGX
 * currency, 30 eggs a tray, ltr water units and gm weight units. setFarm writes a farm's id,
 * currency, units and tray size together, so those getters reflect the last farm passed in. The
 * property forms carry @JvmName so their JVM getters do not clash with the matching get functions.
 */
package com.sydarix.app.data.preferences

import com.google.firebase.auth.FirebaseAuth
import com.pixplicity.easyprefs.library.Prefs
import com.sydarix.app.data.models.Farm
import java.util.Calendar
import java.util.Locale

object PreferenceUtils {

    const val USER_ID = "user_id"
    const val USER_TOKEN = "token"
    private const val FARM_ID = "farm_id"
    const val NOTIFICATION_LOCK = "notification_lock"

    /**
     * Returns "User" when nobody is signed in or the account has no display name.
     */
    fun getUser(): String{
        val user = FirebaseAuth.getInstance().currentUser
        return user?.displayName ?: "User"
    }

    fun getUserId(): String = Prefs.getString(USER_ID, "")
    /** The same value for callers that read it as a property. */
    val userId: String @JvmName("userIdProperty") get() = getUserId()

    /**
     * Checks only FirebaseAuth; the stored USER_ID plays no part.
     */
    fun isNotLoggedIn(): Boolean{
        return (FirebaseAuth.getInstance().currentUser==null)
    }

    fun getUserToken(): String = Prefs.getString(USER_TOKEN, "0")
    val userToken: String @JvmName("userTokenProperty") get() = getUserToken()
    fun getFarmId(): String  = Prefs.getString(FARM_ID, "")
    val farmId: String @JvmName("farmIdProperty") get() = getFarmId()
    fun setFarmId(farmId: String) = Prefs.putString(FARM_ID, farmId)

    private const val CURRENCY = "default_currency"
    /**
     * The getter is renamed because getCurrency() below already has the plain JVM getter name.
     */
    var currency: String
        @JvmName("currencyProperty") get() = Prefs.getString(CURRENCY, "UGX")
        set(currency) = Prefs.putString(CURRENCY, currency)
    fun getCurrency(): String = currency


    const val USER = "user"
    const val USER_EMAIL = "email"
    const val LIMITED = "limited"
    const val LICENCE = "licence"
    private const val LAST_LOG_TIME = "last_log_time"

    /**
     * The getter never saves. While no time is stored, it returns the current time with a leading
     * space, as year-month-day and 12-hour hour:minute with an upper-case AM/PM marker.
     */
    var lastLogTime: String
        get() {
            val calendar = Calendar.getInstance()
            val timeNow = String.format(Locale.UK,
                " %1\$tY-%1\$tm-%1\$td %1\$tI:%1\$tM %1\$Tp", calendar)
            return Prefs.getString(LAST_LOG_TIME, timeNow)
        }
        set(time) = Prefs.putString(LAST_LOG_TIME, time)

    private const val EGGS_IN_A_TRAY = "eggs_in_a_tray"
    fun getEggsInATray() = Prefs.getInt(EGGS_IN_A_TRAY, 30)
    val eggsInATray: Int @JvmName("eggsInATrayProperty") get() = getEggsInATray()


    private const val WATER_UNIT = "water_units"
    val waterUnits: String
        get() = Prefs.getString(WATER_UNIT, "ltr")


        /**
         * Its key is measuring_units, written by setFarm and read by weightUnits.
         */
        private const val WEIGHT_UNITS = "measuring_units"
    val weightUnits: String
        get() = Prefs.getString(WEIGHT_UNITS, "gm")


    fun setFarm(farm: Farm){
        Prefs.putString(FARM_ID, farm.id)
        Prefs.putString(CURRENCY, farm.currency)
        Prefs.putString(WEIGHT_UNITS, farm.units)
        // A tray size of zero or less is stored as 30, the same default getEggsInATray uses.
        Prefs.putInt(EGGS_IN_A_TRAY, if (farm.eggsInTray>0) farm.eggsInTray else 30)
        Prefs.putString(WATER_UNIT, farm.waterUnits)
    }

    const val CURRENT_BATCH: String = "current_batch"

}
