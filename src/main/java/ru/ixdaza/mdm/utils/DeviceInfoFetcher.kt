/*
 * Gathers a snapshot of the device for the server. getChangeableInfo reads the values that move
 * over time, such as battery, storage, traffic counters, network, installed apps and SIM cards,
 * afresh on each call; getDeviceInfo calls it once and adds the fixed identity plus the settings
 * and restriction lists. Neither suspend function switches dispatcher, so all system queries run
 * on the caller's thread. Readings guarded by runCatching fall back to null or false when a
 * permission is missing instead of throwing.
 */
package ru.ixdaza.mdm.utils

import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.location.LocationManagerCompat
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.model.AndroidData
import ru.ixdaza.mdm.data.model.Apps
import ru.ixdaza.mdm.data.model.ChangeableAndroidData
import ru.ixdaza.mdm.data.model.GSMData
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher

/**
 * Takes the concrete SharedPreferenceHelper to read its status bar flag.
 */
class DeviceInfoFetcher(
    private val context: Context,
    private val sharedPreferenceHelper: SharedPreferenceHelper
) : IDeviceInfoFetcher {

    /**
     * WifiManager is taken from the application context, the form Android recommends to avoid
     * holding an activity.
     */
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Enrollment data: the changeable values plus the fixed identity of the device.
     */
    override suspend fun getDeviceInfo(): AndroidData {
        // Read once, so the fields shared by both objects come from the same moment.
        val info = getChangeableInfo()
        return AndroidData(
            battery_level = info.battery_level,
            brand = Build.BRAND,
            charging_state = info.charging_state,
            edge_download = info.edge_download,
            edge_upload = info.edge_upload,
            generic_device = Build.DEVICE,
            imei = getIMEI(context),
            mac_address = wifiManager.connectionInfo.macAddress,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            network_ip = info.network_ip,
            os_version = Build.VERSION.RELEASE,
            app_version = info.app_version,
            serial_number = getDeviceSerialNumber(context),
            storage_available = info.storage_available,
            storage_total = info.storage_total,
            uuid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            wifi_download = info.wifi_download,
            wifi_upload = info.wifi_upload,
            network_ssid = info.network_ssid,
            network_bssid = info.network_bssid,
            launched_at = info.launched_at,
            uptime = info.uptime,
            firmware = info.firmware,
            settings = getSettingsStates(),
            permissions = getPermissionStates()
        )
    }

    /**
     * Every call queries all sources again, including every installed package and the usage stats.
     */
    override suspend fun getChangeableInfo(): ChangeableAndroidData {
        // Sticky broadcast: no receiver is registered, the last battery intent is returned
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: Intent()
        // StatFs on the data directory measures internal storage.
        val storage = StatFs(Environment.getDataDirectory().path)
        val wifi = wifiManager.connectionInfo
        // With no active network the capabilities are null, and both speeds become "0".
        val network = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Battery level is level * 100 / scale; for example, 45 of 50 gives 90.0, and a missing
        // level gives -1.0 with the default scale 100. Temperature arrives in tenths of a degree,
        // so 315 becomes 31.5. launched_at is the boot time, now minus the time elapsed since
        // boot, and uptime is whole seconds, so 3725400 ms gives 3725.
        return ChangeableAndroidData(
            app_version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
            battery_level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100f /
                battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
            battery_health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1),
            battery_temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f,
            battery_measurement = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1),
            charging_state = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
            // Bytes since boot: mobile, and the rest of the total as Wi-Fi
            edge_download = TrafficStats.getMobileRxBytes().toString(),
            edge_upload = TrafficStats.getMobileTxBytes().toString(),
            network_ip = getIpAddress(),
            wifi_download = (TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()).toString(),
            wifi_upload = (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()).toString(),
            download_speed = (network?.linkDownstreamBandwidthKbps ?: 0).toString(),
            upload_speed = (network?.linkUpstreamBandwidthKbps ?: 0).toString(),
            network_ssid = wifi.ssid?.removeSurrounding("\""),
            network_bssid = wifi.bssid,
            storage_available = storage.availableBytes.toString(),
            storage_total = storage.totalBytes.toString(),
            launched_at = formatTime(System.currentTimeMillis() - SystemClock.elapsedRealtime()),
            uptime = (SystemClock.elapsedRealtime() / 1000).toString(),
            firmware = Build.DISPLAY,
            applications = getApplications(),
            gsm = getGsmData()
        )
    }

    /**
     * One entry for each package the package manager returns, with times passed through
     * formatTime.
     */
    private fun getApplications(): List<Apps> {
        val pm = context.packageManager
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Empty until usage access is granted, so laststart_at stays null
        val usage = usageStats.queryAndAggregateUsageStats(0, System.currentTimeMillis())
        // applicationInfo may be null, so the label falls back to the package name, and state,
        // flags and sdk fall back to defaults.
        return pm.getInstalledPackages(0).map { pkg ->
            val app = pkg.applicationInfo
            Apps(
                name = app?.loadLabel(pm)?.toString() ?: pkg.packageName,
                `package` = pkg.packageName,
                version = pkg.versionName,
                version_code = PackageInfoCompat.getLongVersionCode(pkg),
                sdk = app?.targetSdkVersion?.toString(),
                state = if (app?.enabled == true) 1 else 0,
                is_system = if ((app?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0) 1 else 0,
                installed_at = formatTime(pkg.firstInstallTime),
                laststart_at = usage[pkg.packageName]?.lastTimeUsed?.let { formatTime(it) },
                lastcheck_at = formatTime(pkg.lastUpdateTime)
            )
        }
    }

    /**
     * Null when the subscription query throws or returns null; otherwise one entry per active SIM.
     */
    private fun getGsmData(): List<GSMData>? {
        val subscriptions = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // Throws without READ_PHONE_STATE
        return runCatching { subscriptions.activeSubscriptionInfoList }.getOrNull()?.map {
            GSMData(
                carrier_name = it.carrierName?.toString().orEmpty(),
                display_name = it.displayName?.toString().orEmpty(),
                sim_slot = it.simSlotIndex,
                sim_iccid = it.iccId.orEmpty(),
                subscription_id = it.subscriptionId.toString(),
                country_iso = it.countryIso.orEmpty()
            )
        }
    }

    /**
     * One entry per SettingsExecutor option_id 1-9, option_state 1 when the setting is on.
     */
    private fun getSettingsStates(): List<Map<String, Int>> {
        val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // VPN counts as on only when the active network carries a VPN transport.
        val network = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // List order is the contract: index i becomes option_id i + 1, so Wi-Fi is 1 and VPN is 9;
        // the silent entry is on when the ringer is silent.
        val enabled = listOf(
            wifiManager.isWifiEnabled,
            bluetooth.adapter?.isEnabled == true,
            NfcAdapter.getDefaultAdapter(context)?.isEnabled == true,
            // Throws without READ_PHONE_STATE
            runCatching { telephony.isDataEnabled }.getOrDefault(false),
            audio.ringerMode == AudioManager.RINGER_MODE_SILENT,
            LocationManagerCompat.isLocationEnabled(location),
            Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1,
            power.isPowerSaveMode,
            network?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        )
        // For example, Bluetooth on yields {option_id=2, option_state=1}.
        return enabled.mapIndexed { i, on -> mapOf("option_id" to i + 1, "option_state" to if (on) 1 else 0) }
    }

    /**
     * One entry per PermissionExecutor type_id 0-10, current_state 2 when restricted, else 1.
     */
    private fun getPermissionStates(): List<Map<String, Int>> {
        val user = context.getSystemService(Context.USER_SERVICE) as UserManager
        // Passing a null admin to getScreenCaptureDisabled and getCameraDisabled checks the policy
        // across all active admins.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Index i is the type_id, so screen capture is 4, camera is 6 and the stored status-bar
        // flag is 10; reordering this list changes what the server reads.
        val restricted = listOf(
            user.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET),
            user.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI),
            user.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING),
            user.hasUserRestriction(UserManager.DISALLOW_CONFIG_BLUETOOTH),
            dpm.getScreenCaptureDisabled(null),
            user.hasUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS),
            dpm.getCameraDisabled(null),
            user.hasUserRestriction(UserManager.DISALLOW_AIRPLANE_MODE),
            user.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN),
            user.hasUserRestriction(UserManager.DISALLOW_OUTGOING_BEAM),
            sharedPreferenceHelper.isStatusBarDisabled
        )
        // For example, a disabled camera yields {type_id=6, current_state=2}.
        return restricted.mapIndexed { i, on -> mapOf("type_id" to i, "current_state" to if (on) 2 else 1) }
    }

    /**
     * Returns the first non-loopback IPv4 address over all interfaces in enumeration order, or an
     * empty string when there is none.
     */
    private fun getIpAddress(): String =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
            ?.hostAddress ?: ""

    /**
     * Uses the device's default time zone; a new formatter is built on every call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    private fun formatTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
}
