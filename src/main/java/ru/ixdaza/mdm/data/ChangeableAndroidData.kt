/*
 * Holds a reading of changing device values (battery, charging, network, storage, uptime), plus
 * firmware, installed apps and SIM data.
 */
package ru.ixdaza.mdm.data

import ru.ixdaza.mdm.data.model.Apps

/**
 * gsm may be null, but applications is never null, though it may be empty; speeds, IP, storage and
 * time values are kept as strings.
 */
data class ChangeableAndroidData(
    val app_version: String,
    val battery_level: Float,
    val battery_health: Int,
    val battery_temperature: Float,
    val battery_measurement: Int,
    val charging_state: Int,
    val edge_download: String,
    val edge_upload: String,
    val network_ip: String,
    val wifi_download: String,
    val wifi_upload: String,
    val network_ssid: String,
    val storage_available: String,
    val storage_total: String,
    val launched_at: String,
    val uptime: String,

    val firmware: String,
    val applications: List<Apps>,
    val gsm: List<GSMData>?
)
