/*
 * Applies setting options 1 to 10 through the SettingsExecutor of a created DeviceInfoService
 * while the app is device owner. It checks the resulting Wi-Fi, Bluetooth, mobile data, ringer,
 * rotation and low-power state, and the codes uploaded to /api/device/log. Success logs type_id 0
 * with 548 + 2 * option; failure logs type_id 2 with one more than that.
 */
package ru.ixdaza.mdm.utils

import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.AppClass
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.model.MDMSettings
import ru.ixdaza.mdm.data.service.DeviceInfoService

@RunWith(RobolectricTestRunner::class)
class SettingsExecutorTest {
    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun eachOptionChangesItsSettingAndLogsItsCode() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, KioskModeReceiver::class.java))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"success":true,"message":"ok"}""")
        }
        server.start()
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().removeSuffix("/"))
            saveToken("tok")
        }
        // Wi-Fi starts on and Bluetooth off, so the changes below are visible.
        val wifi = app.getSystemService(WifiManager::class.java)!!.apply { isWifiEnabled = true }
        val bluetooth = BluetoothAdapter.getDefaultAdapter().apply { shadowOf(this).setEnabled(false) }
        val executor = Robolectric.buildService(DeviceInfoService::class.java).create().get().settingsExecutor
        // Id 20 + option, command_id equal to option, and no profile id, so results are uploaded.
        fun set(option: Int, state: Int) =
            executor.executeSetting(app, MDMSettings(20 + option, option, state, """{"command_id":$option}""", null))

        set(1, 0); set(2, 1); set(3, 1); set(4, 1); set(5, 0); set(6, 1); set(7, 1); set(8, 1); set(9, 1); set(10, 1)

        assertFalse(wifi.isWifiEnabled)
        assertTrue(bluetooth.isEnabled)
        assertTrue(app.getSystemService(TelephonyManager::class.java)!!.isDataEnabled)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager::class.java)!!.ringerMode)
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        // low_power is read by its raw Global key.
        assertEquals(1, Settings.Global.getInt(app.contentResolver, "low_power"))
        // no NFC hardware and no VPN app here: both report their error code; option 10 is unknown
        assertEquals(
            setOf(0 to 550, 0 to 552, 2 to 555, 0 to 556, 0 to 558, 0 to 560, 0 to 562, 0 to 564, 2 to 567),
            server.logUploads(9)
        )
    }
}
