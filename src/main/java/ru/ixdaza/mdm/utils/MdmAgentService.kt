/*
 * Runs a bound service that lets binder clients check for package updates, start an install and
 * read a device identity descriptor. Each update method calls checkUpdateFromServer. That call
 * blocks the binder thread on a request that sends the stored token and the package's installed
 * version, and returns the last entry of a successful reply. Top-level helpers read the serial
 * number and IMEI with fallbacks and format QR text.
 */
package ru.ixdaza.mdm.utils

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.model.UpdateData
import ru.ixdaza.mdm.data.model.UpdateDto
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.data.network.RetrofitClient

@AndroidEntryPoint(Service::class)
class MdmAgentService : Hilt_MdmAgentService() {

    @Inject
    lateinit var apiService: ApiService

    @Inject
    lateinit var commandExecutor: CommandExecutor

    @Inject
    lateinit var sharedPref: ISharedPreferenceHelper

    /**
     * The three update methods do not cache results, so each one makes its own server request.
     */
    private val binder = object : IMdmAgentService.Stub() {

        override fun isUpdateAvailable(packageName: String?): Boolean {
            if (packageName == null) return false
            val update = checkUpdateFromServer(packageName)
            return update != null
        }

        override fun getUpdateVersion(packageName: String?): String {
            if (packageName == null) return ""
            val update = checkUpdateFromServer(packageName)
            return update?.version ?: ""
        }

        override fun installUpdate(packageName: String?): Boolean {
            if (packageName == null) return false

            val update = checkUpdateFromServer(packageName) ?: run {
                return false
            }

            // Returns true whenever installKioskUpdate returns without throwing; any exception
            // becomes false.
            return try {
                commandExecutor.installKioskUpdate(this@MdmAgentService, update) { progress ->
                    Log.d("MDM_AGENT", "Installing $packageName progress: $progress")
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        override fun getDeviceQrDescriptor(): String {
            val serial = getDeviceSerialNumber(applicationContext) // берём serial
            val imei = getIMEI(applicationContext)

            // Android's org.json drops a key whose value is null, so when getIMEI returns null the
            // JSON carries only serial.
            return JSONObject().apply {
                put("serial", serial)
                put("imei", imei)
            }.toString()
        }
    }

    private fun checkUpdateFromServer(pkg: String): UpdateData? = runBlocking(Dispatchers.IO) {
        try {
            // A kiosk app may bind before anything else in this process has set the server address.
            sharedPref.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
            val token = sharedPref.getToken() ?: return@runBlocking null // берём токен из SharedPreferences
            val updateDto = UpdateDto(pkg, getVersion(pkg))
            val response = apiService.checkUpdate(
                "Bearer $token",
                updateDto.`package`,
                updateDto.version
            )
            val body = response.body()
            // A missing body, or a success value that is null or false, means no update. On
            // success, the last element of data is taken, and a null or empty list also gives
            // null.
            if (body?.success != true) return@runBlocking null
            body.data?.lastOrNull()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getVersion(packageName: String): String {
        return try {
            val info = applicationContext.packageManager.getPackageInfo(packageName, 0)
            // A package that is not installed or has no versionName is reported as "0".
            info.versionName ?: "0"
        } catch (e: Exception) {
            e.printStackTrace()
            "0"
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder
}

@SuppressLint("HardwareIds")
fun getDeviceSerialNumber(context: Context): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.getSerial()
        } else {
            @Suppress("DEPRECATION")
            Build.SERIAL
        }
    } catch (e: Exception) {
        // If reading the serial throws, for example without the needed permission, the ANDROID_ID
        // setting is returned instead.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}

@SuppressLint("HardwareIds", "MissingPermission")
fun getIMEI(context: Context): String? {
    return try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Below Android O, and on any exception, the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else null
    } catch (e: Exception) {
        null
    }
}

/**
 * Serial " AB12 " with imei "3456" gives "|sn=AB12|imei=3456". A null or blank imei leaves only
 * the sn part. The serial is trimmed but the imei is not.
 */
fun buildQrContent(serial: String, imei: String?): String {
    return buildString {
        append("|sn=").append(serial.trim())
        val cleanImei = imei?.takeIf { it.isNotBlank() }
        if (cleanImei != null) {
            append("|imei=").append(cleanImei)
        }
    }
}
