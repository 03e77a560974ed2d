/*
 * Exposes kiosk screen data as a StateFlow and fills it on request. handleIntent(LoadKioskInfo)
 * gathers the app version, the first non-loopback IPv4 address and a notepad package, then
 * publishes Ready, NoNotepadFound or Error. Creating the ViewModel schedules the daily token
 * refresh when a token expiry is stored. sendMessage posts feedback through Retrofit and reports a
 * Boolean back through a callback. The helper functions catch their own failures and return
 * fallback strings, so only the notepad lookup can end in Error.
 */
package ru.ixdaza.mdm.screens.kiosk

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.MessageBody
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.utils.withServerAndToken
import ru.ixdaza.mdm.worker.TokenRefreshScheduler

@HiltViewModel
open class KioskViewModel @Inject constructor(
    private val sharedPref: ISharedPreferenceHelper,
    @ApplicationContext private val context: Context
) : ViewModel(), IKioskViewModel {

    /**
     * Stays Loading until handleIntent(LoadKioskInfo) runs; nothing here loads it automatically.
     */
    private val _state = MutableStateFlow<KioskState>(KioskState.Loading)
    override val state: StateFlow<KioskState> = _state.asStateFlow()

    init {
        // Runs once for each ViewModel instance, before any intent is handled.
        scheduleTokenRefresh()
    }

    override fun handleIntent(intent: KioskIntent) {
        when (intent) {
            KioskIntent.LoadKioskInfo -> loadInfo()
        }
    }

    /**
     * Each call launches a new coroutine and overwrites the state again, so repeated loads simply
     * republish.
     */
    private fun loadInfo() {
        viewModelScope.launch {
            try {
                val version = getAppVersion(context)
                val ip = getIpAddress()
                val notepadPackage = findNotepadAppPackage(context)
                
                // A Ready state from this path always carries a non-null notepad package, because
                // a null lookup maps to NoNotepadFound.
                if (notepadPackage != null) {
                    _state.value = KioskState.Ready(version, ip, notepadPackage)
                } else {
                    _state.value = KioskState.NoNotepadFound
                }
            } catch (e: Exception) {
                // getAppVersion and getIpAddress return fallbacks instead of throwing, so this
                // mainly catches PackageManager failures from the notepad lookup.
                _state.value = KioskState.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Sends the feedback text to the stored server; [onResult] gets true only when the server
     * reports success, and false with no stored token or on any failure.
     */
    fun sendMessage(text: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            var success = false
            try {
                withServerAndToken(sharedPref) { token ->
                    val response = RetrofitClient.retrofit.create(ApiService::class.java)
                        .sendMessage("Bearer $token", MessageBody(text))
                    // Requires both an HTTP 2xx response and a body whose success flag is true; a
                    // 200 response with a null body stays false. If the block never runs, success
                    // stays false.
                    success = response.isSuccessful && response.body()?.success == true
                }
            } catch (e: Exception) {
                Log.e("KioskViewModel", "Failed to send message: ${e.message}", e)
            }
            // Called exactly once per sendMessage, after the try/catch, on the viewModelScope
            // dispatcher.
            onResult(success)
        }
    }

    private fun scheduleTokenRefresh() {
        // With no stored expiry time, no refresh work is scheduled.
        if (sharedPref.expiryTime != null) {
            TokenRefreshScheduler.scheduleDailyTokenRefresh(context)
        }
    }

    /** Returns the app version name or "Unknown" on error */
    fun getAppVersion(context: Context): String = try {
        // A null versionName and any lookup exception both yield "Unknown".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unknown"
    } catch (e: Exception) {
        "Unknown"
    }

    /** Returns the local IPv4 address of the device or a placeholder if not found */
    fun getIpAddress(): String = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress ?: "IP not found"
    } catch (e: Exception) {
        "IP not found"
    }

    /** Finds a notepad application package name by known packages or matching application label */
    fun findNotepadAppPackage(context: Context): String? {
        // Exact package names are checked before the label search, so a listed package wins even
        // when another app's label also matches.
        val knownNotepads = listOf(
            "ru.diman169.notepad"
        )
        val pm = context.packageManager
        
        // Check known packages first
        for (packageName in knownNotepads) {
            try {
                // Only NameNotFoundException is swallowed; any other exception propagates to
                // loadInfo and becomes Error.
                pm.getPackageInfo(packageName, 0)
                return packageName
            } catch (e: PackageManager.NameNotFoundException) {
                // Continue checking other packages
            }
        }
        
        // If not found, try to find by application label
        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        // The match is a case-insensitive substring test, so "Notes" and "Notebook" both match.
        // The first hit in PackageManager's returned order is chosen.
        val notepadApp = installedApps.firstOrNull { app ->
            val label = pm.getApplicationLabel(app).toString().lowercase()
            label.contains("note")
        }
        
        return notepadApp?.packageName
    }
}
