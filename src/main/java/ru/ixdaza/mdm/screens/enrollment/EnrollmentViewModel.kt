/*
 * Drives device enrollment and the update checks that follow it. A server URL, either typed in or
 * taken from a QR code, is validated and saved, and RetrofitClient's base URL is pointed at it.
 * Then device info is posted. A reply holding both a token and an expiry stores them, marks the
 * device enrolled and schedules a daily token refresh. Progress and results go to the state flow.
 * Update checks publish to updateAvailable for this app and to kioskUpdateEvents for the kiosk
 * package. The URL must be saved and the base URL updated before any poll, because the poll goes
 * to whatever base URL RetrofitClient currently holds.
 */
package ru.ixdaza.mdm.screens.enrollment

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.UpdateData
import ru.ixdaza.mdm.data.model.UpdateDto
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient
import ru.ixdaza.mdm.data.service.DeviceInfoService
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher
import ru.ixdaza.mdm.utils.CommandExecutor
import ru.ixdaza.mdm.utils.DevicePolicyController
import ru.ixdaza.mdm.utils.SettingsExecutor
import ru.ixdaza.mdm.utils.UrlValidator
import ru.ixdaza.mdm.worker.TokenRefreshScheduler

/**
 * Most public overrides delegate to private or public helpers of the same class. The Context
 * parameters they accept are mostly ignored in favour of the injected application context.
 */
@HiltViewModel
class EnrollmentViewModel @Inject constructor(
    private val sharedPref: ISharedPreferenceHelper,
    private val apiService: ApiService,
    private val deviceInfoFetcher: IDeviceInfoFetcher,
    @ApplicationContext private val context: Context,
    private val devicePolicyController: DevicePolicyController,
    override val commandExecutor: CommandExecutor,
    private val settingsExecutor: SettingsExecutor,
) : ViewModel(), IEnrollmentViewModel {

    companion object {
        private const val TAG = "EnrollmentViewModel"
        private const val DEFAULT_IP = "IP not found"
    }

    /**
     * Starts as Idle, but init overwrites it right away from the stored enrolled flag.
     */
    private val _state = MutableStateFlow<EnrollmentState>(EnrollmentState.Idle)
    override val state = _state

    private val _updateAvailable = MutableStateFlow<UpdateData?>(null)
    /**
     * Written only when a check finds a non-null update, so an update already found stays visible
     * after later checks fail.
     */
    override val updateAvailable: MutableStateFlow<UpdateData?> = _updateAvailable

    /**
     * replay = 1 keeps the latest Install or Error event, so a screen that starts collecting after
     * checkKioskAppUpdate has emitted still receives it.
     */
    private val _kioskUpdateEvents = MutableSharedFlow<KioskUpdateEvent>(replay = 1)
    val kioskUpdateEvents: SharedFlow<KioskUpdateEvent> = _kioskUpdateEvents.asSharedFlow()

    /**
     * Restoring state first lets the UI show Success at once for a device already enrolled.
     * Refresh scheduling follows and depends only on whether an expiry is stored.
     */
    init {
        refreshDeviceStatus()
        scheduleTokenRefreshOnLaunch()
    }

    /**
     * The context argument is unused; the lookup goes through the injected context.
     */
    override fun getAppVersion(context: Context, packageName: String): String {
        return getAppVersion(packageName)
    }

    override fun getIpAddress(): String = getIp()

    override fun handleIntent(intent: EnrollmentIntent) {
        intentHandling(intent)
    }

    override fun submitFromQr(ip: String?, signature: String?) {
        registerWithQR(ip, signature)
    }

    override fun checkUpdate() {
        checkAppUpdate()
    }

    override fun handleEnrollmentSuccess(context: Context) {
        handleEnrollment(context)
    }

    override fun startPeriodicDeviceUpdates() {
        startPeriodicUpdates()
    }

    override fun pollServer() {
        pollServerWithUpdate()
    }

    /**
     * Only the presence of an expiry value matters here; its contents are not read.
     */
    private fun scheduleTokenRefreshOnLaunch() {
        sharedPref.getExpiryTime()?.let {
            TokenRefreshScheduler.scheduleDailyTokenRefresh(context)
        }
    }

    private fun getIp(): String = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress
            ?: DEFAULT_IP
    } catch (e: Exception) {
        DEFAULT_IP
    }

    fun getDeviceSerialNumber(context: Context): String {
        return try {
            // On API 26+ Build.getSerial needs a privileged phone-state permission, and its denial
            // arrives as the SecurityException caught below. Other exceptions propagate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Build.getSerial() else Build.SERIAL
        } catch (e: SecurityException) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }

    fun getIMEI(context: Context): String? {
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Below API 26 this returns null. A missing permission or any other exception also
            // yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.imei else null
        } catch (e: Exception) {
            null
        }
    }

    private fun refreshDeviceStatus() {
        val isEnrolled = sharedPref.isDeviceEnrolled()
        // Only two outcomes are possible here: Success with an empty token string, or Idle.
        _state.value = if (isEnrolled) {
            EnrollmentState.Success(R.string.device_already_enrolled, "")
        } else {
            EnrollmentState.Idle
        }
    }

    fun intentHandling(intent: EnrollmentIntent) {
        when (intent) {
            is EnrollmentIntent.SubmitUrl -> submitUrl(intent.url)
            is EnrollmentIntent.RetryEnrollment -> pollServerWithUpdate()
            // Resets the UI without any network call or change to stored data.
            EnrollmentIntent.SetIdle -> _state.value = EnrollmentState.Idle
        }
    }

    private fun startDeviceInfoService(context: Context) {
        // Checks for a running instance so the service is not started twice. A service started
        // with startForegroundService must call startForeground promptly, or the platform stops
        // it.
        if (!isServiceRunning(context, DeviceInfoService::class.java)) {
            val intent = Intent(context, DeviceInfoService::class.java)
            ContextCompat.startForegroundService(context, intent)
        } else
            Log.d("DeviceInfoService", "Service already running, skipping start.")
    }

    private fun isServiceRunning(
        context: Context,
        serviceClass: Class<*>,
    ): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Services are matched by fully qualified class name. On newer Android versions
        // getRunningServices reports only the caller's own services, which is enough for this
        // check.
        return manager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == serviceClass.name
        }
    }

    fun startPeriodicUpdates() {
        startDeviceInfoService(context)
    }

    private fun submitUrl(url: String) {
        // An invalid URL sets Error and leaves both the stored URL and the Retrofit base URL
        // unchanged.
        val valid = UrlValidator.validateAndFormatUrl(url)
        if (valid == null) {
            _state.value = EnrollmentState.Error(R.string.invalid_url)
            return
        }
        sharedPref.saveServerUrl(valid)
        RetrofitClient.updateBaseUrl(valid)
        pollServerWithUpdate()
    }

    fun registerWithQR(enrollmentIp: String?, signature: String?) {
        // Loading is set before validation, so missing or invalid input shows as Loading replaced
        // immediately by Error.
        _state.value = EnrollmentState.Loading
        if (enrollmentIp.isNullOrEmpty() || signature.isNullOrEmpty()) {
            _state.value = EnrollmentState.Error(R.string.empty_response_error)
            return
        }
        val valid = UrlValidator.validateAndFormatUrl(enrollmentIp)
        if (valid == null) {
            _state.value = EnrollmentState.Error(R.string.invalid_url)
            return
        }
        sharedPref.saveServerUrl(valid)
        RetrofitClient.updateBaseUrl(valid)
        // The base URL was updated just above, so this poll goes to the QR-supplied server.
        pollServerWithSignature(signature)
    }

    private fun pollServerWithSignature(signature: String) {
        // Outcomes are as follows. An HTTP success whose body has success true goes to
        // handleSuccessfulEnrollment. A null body or success false gives empty_response_error. An
        // HTTP error gives server_error with the code. Any exception also gives
        // empty_response_error.
        viewModelScope.launch {
            try {
                val deviceInfo = deviceInfoFetcher.getDeviceInfo()
                val response = apiService.sendDeviceInfo(signature, deviceInfo)
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.success) {
                            handleSuccessfulEnrollment(it.data)
                        } else {
                            _state.value = EnrollmentState.Error(R.string.empty_response_error)
                        }
                    } ?: run {
                        _state.value = EnrollmentState.Error(R.string.empty_response_error)
                    }
                } else {
                    _state.value = EnrollmentState.Error(
                        R.string.server_error,
                        debugMessage = "Server error: ${response.code()} - ${response.message()}"
                    )
                    Log.d(TAG, "${response.code()} - ${response.message()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "QR Enrollment failed: ${e.localizedMessage}", e)
                _state.value = EnrollmentState.Error(R.string.empty_response_error)
            }
        }
    }

    /**
     * Saves only when both token and expires_at are present; if either is missing, server_error is
     * set and nothing is stored. Unlike pollServerWithUpdate, this path neither starts a kiosk
     * check nor reports AwaitingApproval.
     */
    private fun handleSuccessfulEnrollment(data: Any?) {
        val token = data?.let { extractToken(it) }
        val expiryTime = data?.let { extractTime(it) }
        if (token != null && expiryTime != null) {
            sharedPref.saveToken(token)
            sharedPref.saveExpiryTime(expiryTime)
            sharedPref.saveEnrollment()
            TokenRefreshScheduler.scheduleDailyTokenRefresh(context)
            _state.value = EnrollmentState.Success(R.string.device_enrolled, token)
        } else {
            _state.value = EnrollmentState.Error(R.string.server_error)
        }
    }

    fun handleEnrollment(context: Context) {
        devicePolicyController.isDeviceOwner()
    }

    fun logAppLaunched() {
        settingsExecutor.commandResult(BasicLog.loginSuccessfully, 0, null)
    }

    /**
     * Returns "N/A" when the package is missing or its versionName is null.
     */
    private fun getAppVersion(packageName: String): String {
        return try {
            context.packageManager.getPackageInfo(packageName, 0).versionName ?: "N/A"
        } catch (e: Exception) {
            "N/A"
        }
    }

    fun checkAppUpdate() {
        viewModelScope.launch {
            val token = sharedPref.getToken()
            // Without a stored token the check is skipped silently and updateAvailable is left
            // unchanged.
            if (token.isNullOrBlank()) return@launch
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

            val dto = UpdateDto(
                `package` = packageInfo.packageName,
                version = packageInfo.versionName.toString()
            )

            val update = checkForUpdate(token, dto).getOrNull()
            if (update != null) {
                _updateAvailable.value = update
            }
        }
    }

    /**
     * The base URL is re-read from preferences before each call, so a URL saved during enrollment
     * applies here too. Errors become Result.failure rather than being thrown. targetPackage
     * defaults to the DTO's package.
     */
    suspend fun checkForUpdate(
        token: String,
        updateDto: UpdateDto,
        targetPackage: String? = updateDto.`package`,
    ): Result<UpdateData?> {
        return try {
            sharedPref.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
            val response = apiService.checkUpdate(
                auth = "Bearer $token",
                packageName = targetPackage ?: updateDto.`package`,
                version = updateDto.version
            )
            val body = response.body() ?: return Result.failure(Exception("Empty response body"))
            // A successful reply with empty or null data counts as failure. Otherwise the entry
            // with the highest version wins: versions 1.2, 1.10 and 1.9 yield 1.10, because
            // segments are compared as numbers.
            if (body.success && !body.data.isNullOrEmpty()) {
                val maxUpdate = body.data.maxWithOrNull { a, b ->
                    compareVersions(a.version, b.version)
                }
                Result.success(maxUpdate)
            } else {
                Result.failure(Exception("Update check failed: ${body.message}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun checkKioskAppUpdate() {
        val kioskPackage = commandExecutor.kioskPackage
        viewModelScope.launch {
            val token = sharedPref.getToken()
            if (token.isNullOrBlank()) return@launch
            // Sending version "0" makes the server list every build. Whether to install is decided
            // afterwards against the locally installed version.
            val kioskDto = UpdateDto(`package` = kioskPackage, version = "0")

            val kioskUpdate = checkForUpdate(
                token = token,
                updateDto = kioskDto,
                targetPackage = kioskPackage
            ).getOrNull()

            // A failed check and a reply without a usable update both emit this same Error event.
            if (kioskUpdate == null) {
                _kioskUpdateEvents.emit(KioskUpdateEvent.Error("No valid update found"))
                return@launch
            }

            val kioskInstalledVersion =
                if (isAppInstalled(kioskPackage)) getInstalledVersion(kioskPackage) else "0"

            // Install is emitted when the package is absent or older than the offered version. For
            // example, installed 2.3 against offered 2.4 compares below zero, so Install is
            // emitted. An equal or newer install emits nothing.
            if (!isAppInstalled(kioskPackage) ||
                compareVersions(kioskInstalledVersion, kioskUpdate.version) < 0
            ) {
                _kioskUpdateEvents.emit(
                    KioskUpdateEvent.Install(
                        kioskUpdate.name,
                        kioskUpdate.url,
                        kioskUpdate.`package`
                    )
                )
            }
        }
    }

    private fun getInstalledVersion(packageName: String): String {
        return try {
            val pi = context.packageManager.getPackageInfo(packageName, 0)
            pi.versionName ?: "0"
        } catch (e: Exception) {
            "0"
        }
    }

    /**
     * Only NameNotFoundException counts as not installed; other exceptions propagate.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Dot-separated segments are compared numerically. A missing or non-numeric segment counts as
     * 0, so "1.2" equals "1.2.0" and "1.2-beta" compares as "1.0". The result is the first segment
     * difference and only its sign matters: "1.10" against "1.9" returns 1.
     */
    fun compareVersions(v1: String, v2: String): Int {
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }
        val length = maxOf(parts1.size, parts2.size)
        for (i in 0 until length) {
            val part1 = parts1.getOrElse(i) { 0 }
            val part2 = parts2.getOrElse(i) { 0 }
            if (part1 != part2) return part1 - part2
        }
        return 0
    }

    fun pollServerWithUpdate() {
        // This path does not check the body's success flag. A body with both token and expiry
        // completes enrollment. A body without them maps to AwaitingApproval, and a null body maps
        // to empty_response_error.
        viewModelScope.launch {
            try {
                val deviceInfo = deviceInfoFetcher.getDeviceInfo()
                val response = apiService.sendDeviceInfo(deviceInfo)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        val token = body.data?.let { extractToken(it) }
                        val expiryTime = body.data?.let { extractTime(it) }
                        if (token != null && expiryTime != null) {
                            sharedPref.saveToken(token)
                            sharedPref.saveExpiryTime(expiryTime)
                            sharedPref.saveEnrollment()
                            TokenRefreshScheduler.scheduleDailyTokenRefresh(context)

                            // checkKioskAppUpdate launches its own coroutine, so Success below is
                            // set without waiting for the kiosk check.
                            checkKioskAppUpdate()

                            _state.value = EnrollmentState.Success(R.string.device_enrolled, token)
                        } else {
                            _state.value = EnrollmentState.AwaitingApproval(R.string.device_approval_required)
                        }
                    } else {
                        _state.value = EnrollmentState.Error(R.string.empty_response_error)
                    }
                } else {
                    // The debug message includes the full deviceInfo string along with the HTTP
                    // code and message.
                    _state.value = EnrollmentState.Error(
                        R.string.server_error,
                        listOf(response.code(), response.message()),
                        "Unsuccessful response from server:" +
                                "$deviceInfo" +
                                " ${response.code()} - ${response.message()}" +
                                " "
                    )
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception, so network failures get
                // their own message instead of server_error.
                _state.value = EnrollmentState.Error(
                    R.string.network_failure,
                    listOf(e.message ?: "Unknown error")
                )
            } catch (e: Exception) {
                Log.d(TAG, e.toString())
                _state.value = EnrollmentState.Error(
                    R.string.server_error,
                    listOf(e.toString())
                )
            }
        }
    }

    /**
     * Expects data to be a map, such as a parsed JSON object. A non-map value, a missing key or a
     * token that is not a String yields null.
     */
    private fun extractToken(data: Any?): String? = try {
        (data as? Map<*, *>)?.get("token") as? String
    } catch (e: Exception) {
        null
    }

    /**
     * The expires_at value is returned as text without parsing, so any non-null string counts as a
     * valid expiry for the callers.
     */
    private fun extractTime(data: Any?): String? = try {
        (data as? Map<*, *>)?.get("expires_at") as? String
    } catch (e: Exception) {
        null
    }
}
