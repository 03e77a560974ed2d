/*
 * Persists device enrollment state, kiosk, block and status-bar flags, the token, its expiry and
 * the server URL in one private preference file. Each setter writes a single key and commits it
 * with apply(), which writes to disk in the background. Getters fall back to false, null, an empty
 * list, 0 or a fixed password when a key is absent, so a fresh install, or one after clearData,
 * reads as not enrolled with kiosk mode off and no token.
 */
package ru.ixdaza.mdm.data.local

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class SharedPreferenceHelper @Inject constructor(@ApplicationContext context: Context) : ISharedPreferenceHelper {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("EnrollmentPrefs", Context.MODE_PRIVATE)

    /**
     * Only ever stores true; the flag is reset solely by clearData.
     */
    override fun saveEnrollment() {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_enrolled", true)
        editor.apply()
    }

    override fun isDeviceEnrolled(): Boolean {
        return sharedPreferences.getBoolean("is_enrolled", false)
    }

    override fun saveKioskMode(isEnabled: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_kiosk", isEnabled)
        editor.apply()
    }

    override fun isKioskEnabled(): Boolean {
        return sharedPreferences.getBoolean("is_kiosk", false)
    }

    /**
     * Not an interface override, so it is reachable only through this concrete class.
     */
    fun saveBlock(blocked: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_blocked", blocked)
        editor.apply()
    }

    fun isDeviceBlocked(): Boolean {
        return sharedPreferences.getBoolean("is_blocked", false)
    }

    override fun saveToken(token: String) {
        val editor = sharedPreferences.edit()
        editor.putString("enrollment_token", token)
        editor.apply()
    }

    override fun getToken(): String? {
        return sharedPreferences.getString("enrollment_token", null)
    }

    override fun saveExpiryTime(expiryTime: String) {
        val editor = sharedPreferences.edit()
        editor.putString("expiry_time", expiryTime)
        editor.apply()
    }

    override fun getExpiryTime(): String? {
        return sharedPreferences.getString("expiry_time", null)
    }

    override fun saveServerUrl(url: String) {
        val editor = sharedPreferences.edit()
        editor.putString("server_url", url)
        editor.apply()
    }

    override fun getServerUrl(): String? {
        return sharedPreferences.getString("server_url", null)
    }

    /**
     * Removes every key at once, including the token, the server URL and the kiosk settings.
     */
    override fun clearData() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

    override fun saveStatusBarDisabled(disabled: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_status_bar_disabled", disabled)
        editor.apply()
    }

    override fun isStatusBarDisabled(): Boolean {
        return sharedPreferences.getBoolean("is_status_bar_disabled", false)
    }

    /**
     * Returns an empty list when no set is stored; the order follows the set's iteration, not
     * insertion.
     */
    override fun getApprovedApps(): List<String> {
        return sharedPreferences.getStringSet("approved_apps", null).orEmpty().toList()
    }

    /**
     * The kiosk exit password; a device with none stored keeps the built-in one.
     */
    fun getKioskPassword(): String {
        return sharedPreferences.getString("kiosk_password", null) ?: "111"
    }

    /**
     * Returns 0 when no value has been stored.
     */
    override fun getDebugModeValue(): Int {
        return sharedPreferences.getInt("debug_mode", 0)
    }
}
