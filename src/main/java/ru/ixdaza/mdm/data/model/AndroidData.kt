/*
 * Holds a snapshot of one Android device's battery, identity, network, storage, uptime, firmware,
 * settings and permissions as immutable values.
 */
package ru.ixdaza.mdm.data.model

/**
 * Only imei, mac_address, serial_number, network_ssid and network_bssid may be null; storage and
 * traffic figures are kept as strings.
 */
data class AndroidData(
    val battery_level: Float,
    val brand: String,
    val charging_state: Int,
    val edge_download: String,
    val edge_upload: String,
    val generic_device: String,
    val imei: String?,
    val mac_address: String?,
    val manufacturer: String,
    val model: String,
    val network_ip: String,
    val os_version: String,
    val app_version: String,
    val serial_number: String?,
    val storage_available: String,
    val storage_total: String,
    val uuid: String,
    val wifi_download: String,
    val wifi_upload: String,
    val network_ssid: String?,
    val network_bssid: String?,
    val launched_at: String,
    val uptime: String,
    val firmware: String,
    val settings: List<Map<String, Int>>,
    val permissions: List<Map<String, Int>>
)
