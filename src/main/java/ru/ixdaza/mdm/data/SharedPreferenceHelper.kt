package ru.ixdaza.mdm.data

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject

/**
 * All device state lives in one private preferences file, so clearData wipes all of it together.
 */
class SharedPreferenceHelper @Inject constructor(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("EnrollmentPrefs", Context.MODE_PRIVATE)

    /**
     * Only sets true; clearData is the only way back to not enrolled.
     */
    fun saveEnrollment() {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_enrolled", true)
        // apply() writes asynchronously, so a crash right after may lose the value.
        editor.apply()
    }

    fun isDeviceEnrolled(): Boolean {
        // Defaults to false before the first save and after clearData.
        return sharedPreferences.getBoolean("is_enrolled", false)
    }

    fun saveKioskMode(isEnabled: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_kiosk", isEnabled)
        editor.apply()
    }

    fun isKioskEnabled(): Boolean {
        return sharedPreferences.getBoolean("is_kiosk", false)
    }

    fun saveBlock(blocked: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("is_blocked", blocked)
        editor.apply()
    }

    fun isDeviceBlocked(): Boolean {
        return sharedPreferences.getBoolean("is_blocked", false)
    }

    fun saveToken(token: String) {
        val editor = sharedPreferences.edit()
        editor.putString("enrollment_token", token)
        editor.apply()
    }

    fun getToken(): String? {
        // Returns null before a token is saved or after clearData.
        return sharedPreferences.getString("enrollment_token", null)
    }

    /**
     * Stored as an unparsed string.
     */
    fun saveExpiryTime(token: String) {
        val editor = sharedPreferences.edit()
        editor.putString("expiry_time", token)
        editor.apply()
    }

    fun getExpiryTime(): String? {
        return sharedPreferences.getString("expiry_time", null)
    }

    fun saveServerUrl(url: String) {
        val editor = sharedPreferences.edit()
        editor.putString("server_url", url)
        editor.apply()
    }

    fun getServerUrl(): String? {
        return sharedPreferences.getString("server_url", null)
    }

    /**
     * Also removes the token and server URL, so the device must re-enroll.
     */
    fun clearData() {
        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }
}
