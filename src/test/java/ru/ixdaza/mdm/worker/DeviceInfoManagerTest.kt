/*
 * Checks how DeviceInfoManager picks which device parameters to send: getChangedParameters
 * compares a ChangeableAndroidData snapshot with the one last stored by saveSentDeviceInfo in a
 * SharedPreferences file. With nothing stored, every key is returned. After the same data is
 * saved, nothing is returned. Some fields are reported in groups, so a change to one brings its
 * partners along. Apps and SIM cards are compared entry by entry, and only new or changed entries
 * are listed, each as a map.
 */
package ru.ixdaza.mdm.worker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdaza.mdm.data.model.Apps
import ru.ixdaza.mdm.data.model.ChangeableAndroidData
import ru.ixdaza.mdm.data.model.GSMData

@RunWith(RobolectricTestRunner::class)
class DeviceInfoManagerTest {
    // The same preferences file DeviceInfoManagerModule provides as "devicePrefs"
    private val manager = DeviceInfoManager(
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("device_info", Context.MODE_PRIVATE)
    )

    /**
     * Package doubles as the app name and only the version varies, so apps differ just by package
     * and version.
     */
    private fun app(pkg: String, version: String = "1") =
        Apps(pkg, pkg, version, 1, "34", 1, 0, "2024-01-01 00:00:00", null, "2024-01-01 00:00:00")

    /**
     * Only the ICCID and carrier vary, so SIM entries can be told apart by ICCID and checked for a
     * carrier change.
     */
    private fun sim(iccid: String, carrier: String = "A") = GSMData(carrier, "SIM", 0, iccid, "1", "ru")

    /**
     * Shared baseline snapshot with two apps and one SIM; the tests build changes from it with
     * copy().
     */
    private val base = ChangeableAndroidData(
        "1.0", 50f, 2, 30f, 4000, 2, "10", "20", "10.0.0.2", "30", "40", "100", "50", "wifi", "bssid",
        "1000", "2000", "2024-01-01 00:00:00", "60", "fw", listOf(app("a"), app("b")), listOf(sim("s1"))
    )

    @Test
    fun withoutSnapshotEverythingGoesAndAfterSavingNothing() {
        val all = manager.getChangedParameters(base)
        assertEquals(
            setOf("battery_level", "battery_measurement", "battery_temperature", "battery_health", "charging_state",
                "edge_download", "edge_upload", "network_ip", "wifi_download", "wifi_upload", "network_ssid",
                "storage_available", "storage_total", "applications", "app_version", "network_bssid",
                "download_speed", "upload_speed", "launched_at", "uptime", "firmware", "gsm"),
            all.keys
        )
        // With no stored snapshot, every app counts as new, so both baseline apps are listed.
        assertEquals(2, (all["applications"] as List<*>).size)

        manager.saveSentDeviceInfo(base)
        assertTrue(manager.getChangedParameters(base).isEmpty())
    }

    @Test
    fun pairedFieldsGoTogether() {
        manager.saveSentDeviceInfo(base)
        // A change to battery_level alone returns all five battery and charging values, the
        // unchanged ones taken from the baseline.
        assertEquals(
            mapOf("battery_level" to 51f, "battery_health" to 2, "battery_measurement" to 4000,
                "battery_temperature" to 30f, "charging_state" to 2),
            manager.getChangedParameters(base.copy(battery_level = 51f))
        )
        // storage_total comes along with storage_available, network_ip with network_ssid, and
        // download_speed with upload_speed.
        assertEquals(mapOf("storage_available" to "999", "storage_total" to "2000"),
            manager.getChangedParameters(base.copy(storage_available = "999")))
        assertEquals(mapOf("network_ip" to "10.0.0.2", "network_ssid" to "other"),
            manager.getChangedParameters(base.copy(network_ssid = "other")))
        assertEquals(mapOf("download_speed" to "100", "upload_speed" to "7"),
            manager.getChangedParameters(base.copy(upload_speed = "7")))
        // uptime and network_bssid are changed together yet bring no partner fields, so neither
        // belongs to a group.
        assertEquals(mapOf("uptime" to "75", "network_bssid" to "b2"),
            manager.getChangedParameters(base.copy(uptime = "75", network_bssid = "b2")))
    }

    @Test
    fun onlyNewOrChangedAppsAndSimsAreListed() {
        manager.saveSentDeviceInfo(base)
        val changed = manager.getChangedParameters(
            base.copy(applications = listOf(app("a", "2"), app("c")), gsm = listOf(sim("s1", "B"), sim("s2")))
        )
        assertEquals(setOf("applications", "gsm"), changed.keys)
        // App "a" is listed for its new version and "c" as new, while dropped app "b" produces no
        // entry.
        assertEquals(listOf("a" to "2", "c" to "1"),
            (changed["applications"] as List<*>).map { (it as Map<*, *>)["package"] to it["version"] })
        // s1 is listed because its carrier moved from A to B, and s2 because it is new.
        assertEquals(listOf("s1" to "B", "s2" to "A"),
            (changed["gsm"] as List<*>).map { (it as Map<*, *>)["sim_iccid"] to it["carrier_name"] })
    }
}
