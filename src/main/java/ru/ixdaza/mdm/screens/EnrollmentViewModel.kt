/*
 * Drives device enrollment with a management server and exposes the outcome to the UI as state
 * flows. A typed or QR-scanned server address is validated, saved and applied to the Retrofit
 * client, then device info is posted. A response carrying both a token and an expiry string saves
 * the token, marks the device enrolled and schedules a daily token refresh. On creation it reads
 * the kiosk and enrollment flags from preferences and follows a global block flag, which replaces
 * the enrollment state while it is set. Network calls run in viewModelScope, so their results
 * reach _state asynchronously.
 */
package ru.ixdaza.mdm.screens

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.data.service.DeviceInfoService
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher
import ru.ixdaza.mdm.utils.BlockStateManager
import ru.ixdaza.mdm.utils.CommandExecutor
import ru.ixdaza.mdm.utils.KioskHandler
import ru.ixdaza.mdm.utils.UrlValidator
import ru.ixdaza.mdm.worker.TokenRefreshScheduler

class EnrollmentViewModel @Inject constructor(
    private val sharedPref: SharedPreferenceHelper, // Injected via Hilt
    private val apiService: ApiService,              // Injected via Hilt
    private val deviceInfoFetcher: IDeviceInfoFetcher, // Injected via Hilt
    @ApplicationContext private val context: Context, // Inject ApplicationContext explicitly
    private val commandExecutor: CommandExecutor      // Injected via Hilt
) : ViewModel() {

    private val _state = MutableStateFlow<EnrollmentState>(EnrollmentState.Idle)
    val state: StateFlow<EnrollmentState> = _state
    private val _isBlocked = MutableStateFlow(false)
    val isBlocked: StateFlow<Boolean> = _isBlocked
    private val _isKiosk = MutableStateFlow(false)
    val isKiosk: StateFlow<Boolean> = _isKiosk

    /**
     * refreshDeviceStatus runs last and sets the starting state from the stored flag; any later
     * blocked emission from the collector replaces it with DeviceIsBlocked.
     */
    init {
        refreshKiosk()
        observeBlockState()
        refreshDeviceStatus()
    }
    private fun refreshDeviceStatus() {
        val isEnrolled = sharedPref.isDeviceEnrolled()
        // The token is not reloaded here, so an already enrolled device reports Success with an
        // empty token string.
        _state.value = if (isEnrolled) {
            EnrollmentState.Success(R.string.device_already_enrolled, "")
        } else {
            EnrollmentState.Idle
        }
    }
    private fun refreshKiosk(){
        val isKioskEnabled = sharedPref.isKioskEnabled()
        _isKiosk.value = isKioskEnabled
    }
    private fun observeBlockState() {
        viewModelScope.launch {
            // Unblocking does not restore an earlier Error or AwaitingApproval; the state is
            // recomputed from the stored flag, so it returns to Idle or Success.
            BlockStateManager.isBlocked.collect { blocked ->
                if (blocked) {
                    _isBlocked.value = true
                    _state.value = EnrollmentState.DeviceIsBlocked
                } else {
                    _isBlocked.value = false
                    refreshDeviceStatus()
                }
            }
        }
    }
    fun handleIntent(intent: EnrollmentIntent) {
        when (intent) {
            is EnrollmentIntent.SubmitUrl -> submitUrl(intent.url)
            is EnrollmentIntent.RetryEnrollment -> pollServer()
        }
    }

    private fun startDeviceInfoService(context: Context) {

            val serviceIntent = Intent(context, DeviceInfoService::class.java)
            // The check compares running services by class name so that repeated calls do not
            // start the foreground service a second time.
            if (!isServiceRunning(context, DeviceInfoService::class.java)) {
                ContextCompat.startForegroundService(context, serviceIntent)
            }else{
                Log.d("DeviceInfoService", "Service already running, skipping start.")
            }
    }
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE)
        return runningServices.any { it.service.className == serviceClass.name }
    }

    fun startPeriodicDeviceUpdates() {
        startDeviceInfoService(context)
    }

    /**
     * Unlike submitFromQr, this leaves the current state unchanged until pollServer produces a
     * result.
     */
    private fun submitUrl(url: String) {
        val validatedUrl = UrlValidator.validateAndFormatUrl(url)
        if (validatedUrl == null) {
            _state.value = EnrollmentState.Error(R.string.invalid_url)
            return
        }

        sharedPref.saveServerUrl(validatedUrl)
        RetrofitClient.updateBaseUrl(validatedUrl)

        pollServer()
    }

    fun submitFromQr(enrollmentIp: String?, signature: String?) {
        _state.value = EnrollmentState.Loading

        // Both QR fields are required, and an empty string counts as missing; that case is
        // reported with empty_response_error rather than invalid_url.
        if (enrollmentIp.isNullOrEmpty() || signature.isNullOrEmpty()) {
            _state.value = EnrollmentState.Error(R.string.empty_response_error)
            return
        }

        val validatedUrl = UrlValidator.validateAndFormatUrl(enrollmentIp)
        if (validatedUrl == null) {
            _state.value = EnrollmentState.Error(R.string.invalid_url)
            return
        }

        sharedPref.saveServerUrl(validatedUrl)
        RetrofitClient.updateBaseUrl(validatedUrl)
        pollServerWithSignature(signature)
    }

    /**
     * Stricter than pollServer: the body must have success set to true, a missing token or expiry
     * is an error instead of AwaitingApproval, and every exception is mapped to
     * empty_response_error.
     */
    private fun pollServerWithSignature(signature: String) {
    viewModelScope.launch {
        try {
            val response = apiService.sendDeviceInfo(signature, deviceInfoFetcher.getDeviceInfo())
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.success == true ) {
                    val token = extractToken(body.data)
                    val expiresAt = extractTime(body.data)

                    if (token != null && expiresAt != null) {
                        sharedPref.saveToken(token)
                        sharedPref.saveEnrollment()
                        TokenRefreshScheduler.scheduleDailyTokenRefresh(context)
                        _state.value = EnrollmentState.Success(R.string.device_enrolled, token)
                    }else{
                        _state.value = EnrollmentState.Error(R.string.server_error)
                    }
                } else {
                    _state.value = EnrollmentState.Error(R.string.empty_response_error)
                }
            } else {
                _state.value = EnrollmentState.Error(R.string.server_error)
            }
        } catch (e: Exception) {
            Log.e("Enroll", "Error: ${e.localizedMessage}", e)
            _state.value = EnrollmentState.Error(R.string.empty_response_error)
        }
    }
}
    /**
     * Uses the caller's context rather than the injected application context.
     */
    fun handleEnrollmentSuccess(context: Context) {
        KioskHandler.initialize(context)
    }

    fun logAppLaunched() {
        commandExecutor.commandResult(BasicLog.loginSuccessfully, 0, null, null)
    }
    /**
     * A null versionName or any failed package lookup yields "N/A".
     */
    fun getAppVersion(context: Context): String {
        return try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: "N/A"
        } catch (e: Exception) {
            "N/A"
        }
    }

    /**
     * A body without both token and expiry means the server has not approved the device yet, so
     * the state becomes AwaitingApproval and a later RetryEnrollment can poll again.
     */
    fun pollServer() {
    viewModelScope.launch {
    try {
        val response = apiService.sendDeviceInfo(deviceInfoFetcher.getDeviceInfo())
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                val token = extractToken(body.data)
                val expiresAt = extractTime(body.data)
                if (token != null && expiresAt != null) {
                    sharedPref.saveToken(token)
                    sharedPref.saveEnrollment()
                    TokenRefreshScheduler.scheduleDailyTokenRefresh(context)
                    _state.value = EnrollmentState.Success(R.string.device_enrolled, token)
                } else {
                    _state.value = EnrollmentState.AwaitingApproval(R.string.device_approval_required)
                }
            } else {
                _state.value = EnrollmentState.Error(R.string.empty_response_error)
            }
        } else {
            // Error arguments carry the HTTP code and message, for example 500 and "Internal
            // Server Error".
            _state.value = EnrollmentState.Error(R.string.server_error,listOf( response.code(), response.message()))
        }
    } catch (e: IOException) {
        _state.value = EnrollmentState.Error(R.string.network_failure, listOf(e.message ?: "Unknown error" ))
    } catch (e: Exception) {
        _state.value = EnrollmentState.Error(R.string.server_error, listOf(e.toString()))
    }
    }
    }

    /**
     * data must be a Map whose "token" value is a String; a safe cast returns null on any
     * mismatch, so {"token": 123} yields null.
     */
    private fun extractToken(data: Any?): String? = try {
    (data as? Map<*, *>)?.get("token") as? String
    } catch (e: Exception) {
    null
    }
    /**
     * expires_at is only checked for presence as a String and is never parsed, so any string value
     * satisfies the enrollment check.
     */
    private fun extractTime(data: Any?): String? = try {
    (data as? Map<*, *>)?.get("expires_at") as? String
} catch (e: Exception) {
    null
}

}
