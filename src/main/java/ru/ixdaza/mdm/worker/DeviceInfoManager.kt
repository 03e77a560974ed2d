/*
 * Stores device snapshots as JSON in the injected SharedPreferences and works out which fields
 * differ from the last snapshot recorded as sent. The flow is: saveSentDeviceInfo writes the
 * baseline, and getChangedParameters later reads it back to build the delta. saveDeviceInfo writes
 * a second key that no method here reads, and clearDeviceInfo removes both keys. When no readable
 * baseline exists, the whole current snapshot is returned as a map. The applications and SIM lists
 * are diffed per entry, keyed by package name or ICCID.
 */
package ru.ixdaza.mdm.worker

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import ru.ixdaza.mdm.data.model.Apps
import ru.ixdaza.mdm.data.model.ChangeableAndroidData
import ru.ixdaza.mdm.data.model.GSMData

@Singleton
class DeviceInfoManager @Inject constructor(
    @Named("devicePrefs") private val sharedPreferences: SharedPreferences
) {

    private val gson = Gson()
    /**
     * Key for the baseline that getChangedParameters compares against; clearDeviceInfo also
     * removes it.
     */
    private val PREVIOUS_DATA_KEY = "previous_device_info_json"

    fun saveSentDeviceInfo(data: ChangeableAndroidData) {
        val json = gson.toJson(data)
        // The core-ktx edit block calls apply() by default, so the write is asynchronous and its
        // failure is not reported here.
        sharedPreferences.edit { putString(PREVIOUS_DATA_KEY, json) }
    }

    fun saveDeviceInfo(data: ChangeableAndroidData) {
        val json = gson.toJson(data)
        sharedPreferences.edit { putString("device_info_json", json) }
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed; in
     * either case the caller treats the current snapshot as entirely new.
     */
    private fun getPreviousSentDeviceInfo(): ChangeableAndroidData? {
        val json = sharedPreferences.getString(PREVIOUS_DATA_KEY, null)
        return if (json != null) {
            try {
                gson.fromJson(json, object : TypeToken<ChangeableAndroidData>() {}.type)
            } catch (e: JsonSyntaxException) {
                null
            }
        } else {
            null
        }
    }

    fun clearDeviceInfo() {
        sharedPreferences.edit {
            remove(PREVIOUS_DATA_KEY)
            remove("device_info_json")
        }
    }

    /**
     * Returns field name to current value for changed fields only; an empty map means nothing
     * changed. A key that is absent means "unchanged", while a key mapped to null means the field
     * changed to null. Related fields are grouped: if any member of a group differs, every member
     * is included. For example, battery_level 80→79 with everything else equal yields all five
     * battery keys.
     */
    fun getChangedParameters(currentData: ChangeableAndroidData): Map<String, Any?> {
        // With no baseline, the full snapshot is returned, including every app and SIM.
        val previousData = getPreviousSentDeviceInfo() ?: return currentData.toMap()

        val changedParams = mutableMapOf<String, Any?>()
        // Battery keys are added only after the storage check; mutableMapOf keeps insertion order,
        // so storage keys precede battery keys in the result.
        var isBatteryChanged = false

        if (currentData.battery_level != previousData.battery_level ||
            currentData.battery_health != previousData.battery_health ||
            currentData.battery_measurement != previousData.battery_measurement ||
            currentData.battery_temperature != previousData.battery_temperature ||
            currentData.charging_state != previousData.charging_state
        ) {
            isBatteryChanged = true
        }

        if (currentData.storage_available != previousData.storage_available ||
            currentData.storage_total != previousData.storage_total
        ) {
            changedParams["storage_available"] = currentData.storage_available
            changedParams["storage_total"] = currentData.storage_total
        }

        if (isBatteryChanged) {
            changedParams["battery_level"] = currentData.battery_level
            changedParams["battery_health"] = currentData.battery_health
            changedParams["battery_measurement"] = currentData.battery_measurement
            changedParams["battery_temperature"] = currentData.battery_temperature
            changedParams["charging_state"] = currentData.charging_state
        }


        if (currentData.network_ip != previousData.network_ip ||
            currentData.network_ssid != previousData.network_ssid
        ) {
            changedParams["network_ip"] = currentData.network_ip
            changedParams["network_ssid"] = currentData.network_ssid
        }
        // The BSSID is reported on its own, separately from the IP/SSID pair.
        if (currentData.network_bssid != previousData.network_bssid) {
            changedParams["network_bssid"] = currentData.network_bssid
        }

        if (currentData.download_speed != previousData.download_speed ||
            currentData.upload_speed != previousData.upload_speed
        ) {
            changedParams["download_speed"] = currentData.download_speed
            changedParams["upload_speed"] = currentData.upload_speed
        }

        if (currentData.uptime != previousData.uptime) {
            changedParams["uptime"] = currentData.uptime
        }
        if (currentData.launched_at != previousData.launched_at) {
            changedParams["launched_at"] = currentData.launched_at
        }
        if (currentData.firmware != previousData.firmware) {
            changedParams["firmware"] = currentData.firmware
        }

        if (currentData.edge_download != previousData.edge_download) {
            changedParams["edge_download"] = currentData.edge_download
        }
        if (currentData.edge_upload != previousData.edge_upload) {
            changedParams["edge_upload"] = currentData.edge_upload
        }
        if (currentData.wifi_download != previousData.wifi_download) {
            changedParams["wifi_download"] = currentData.wifi_download
        }
        if (currentData.wifi_upload != previousData.wifi_upload) {
            changedParams["wifi_upload"] = currentData.wifi_upload
        }


        if (currentData.app_version != previousData.app_version) {
            changedParams["app_version"] = currentData.app_version
        }

        // Only added or modified apps appear here; an app present in the baseline but missing now
        // is not reported.
        val mergedApps = getChangedApplications(previousData.applications, currentData.applications)
        if (mergedApps.isNotEmpty()) {
            changedParams["applications"] = mergedApps
        }

        val mergedGsm = getChangedGSMInfo(previousData.gsm, currentData.gsm)
        if (mergedGsm.isNotEmpty()) {
            changedParams["gsm"] = mergedGsm
        }

        return changedParams
    }

    /**
     * SIMs are matched by ICCID and compared with equals. A null current list yields an empty
     * result, and a null previous list makes every current SIM count as new. With duplicate
     * ICCIDs, only the last entry survives associateBy, and removed SIMs are not reported.
     */
    private fun getChangedGSMInfo(previousSims: List<GSMData>?, currentSims: List<GSMData>?): List<Map<String, Any?>> {
        val changedSims = mutableListOf<Map<String, Any?>>()
        val previousSimsMap = previousSims?.associateBy { it.sim_iccid }
        val currentSimsMap = currentSims?.associateBy { it.sim_iccid }

        currentSimsMap?.forEach { (iccid, currentSim) ->
            val previousSim = previousSimsMap?.get(iccid)

            if (previousSim == null || currentSim != previousSim) {
                changedSims.add(currentSim.toMap())
            }
        }
        return changedSims
    }
    /**
     * Same matching as the SIM diff, keyed by package name. Duplicate package names collapse to
     * the last entry, and uninstalled apps produce nothing.
     */
    private fun getChangedApplications(previousApps: List<Apps>, currentApps: List<Apps>): List<Map<String, Any?>> {
        val changedApps = mutableListOf<Map<String, Any?>>()
        val previousAppsMap = previousApps.associateBy { it.`package` }
        val currentAppsMap = currentApps.associateBy { it.`package` }

        currentAppsMap.forEach { (packageName, currentApp) ->
            val previousApp = previousAppsMap[packageName]

            if (previousApp == null || currentApp != previousApp) {
                changedApps.add(currentApp.toMap())
            }
        }
        return changedApps
    }
    
    /**
     * Builds the full-snapshot map used when there is no baseline. Nested lists go through the
     * same per-entry converters as the delta, so entries have the same shape in both paths; gsm
     * stays null if the snapshot has no SIM list.
     */
    private fun ChangeableAndroidData.toMap(): Map<String, Any?> {
        return mapOf(
            "battery_level" to battery_level,
            "battery_measurement" to battery_measurement,
            "battery_temperature" to battery_temperature,
            "battery_health" to battery_health,
            "charging_state" to charging_state,
            "edge_download" to edge_download,
            "edge_upload" to edge_upload,
            "network_ip" to network_ip,
            "wifi_download" to wifi_download,
            "wifi_upload" to wifi_upload,
            "network_ssid" to network_ssid,
            "storage_available" to storage_available,
            "storage_total" to storage_total,
            "applications" to applications.map { it.toMap() },
            "app_version" to app_version,
            "network_bssid" to network_bssid,
            "download_speed" to download_speed,
            "upload_speed" to upload_speed,
            "launched_at" to launched_at,
            "uptime" to uptime,
            "firmware" to firmware,
            "gsm" to gsm?.map { it.toMap() }
        )
    }
    /**
     * Converts one SIM to the per-entry map used in both the delta and the full snapshot.
     */
    private fun GSMData.toMap(): Map<String, Any?> {
        return mapOf(
            "carrier_name" to carrier_name,
            "display_name" to display_name,
            "sim_slot" to sim_slot,
            "sim_iccid" to sim_iccid,
            "subscription_id" to subscription_id,
            "country_iso" to country_iso
        )
    }

    /**
     * Converts one app to the per-entry map used in both the delta and the full snapshot.
     */
    private fun Apps.toMap(): Map<String, Any?> {
        return mapOf(
            "name" to name,
            "package" to `package`,
            "version" to version,
            "version_code" to version_code,
            "sdk" to sdk,
            "state" to state,
            "is_system" to is_system,
            "installed_at" to installed_at,
            "laststart_at" to laststart_at,
            "lastcheck_at" to lastcheck_at
        )
    }
}
