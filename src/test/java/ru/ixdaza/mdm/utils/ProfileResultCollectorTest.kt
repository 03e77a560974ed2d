/*
 * Shows that items carrying a profile id and a profile_link_id are not logged. Their ids are
 * recorded as successes or errors in the ProfileResultCollector held by PermissionExecutor, and
 * the test confirms no /api/device/log request arrives within 500 ms.
 */
package ru.ixdaza.mdm.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import ru.ixdaza.mdm.data.model.Permissions
import ru.ixdaza.mdm.data.service.DeviceInfoService

/** Results of profile items stay in the collector, keyed by item id, and nothing is uploaded. */
@RunWith(RobolectricTestRunner::class)
class ProfileResultCollectorTest {
    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun profileResultsAreKeptInsteadOfUploaded() {
        val dpm = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        dpm.setDeviceOwner(ComponentName(app, KioskModeReceiver::class.java))
        server.start()
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().removeSuffix("/"))
            saveToken("tok")
        }
        val service = Robolectric.buildService(DeviceInfoService::class.java).create().get()
        // Every item below carries profile id 3, and this meta data with profile_link_id 3.
        val profile = """{"command_id":1,"profile_link_id":3}"""

        // Camera type 6 with value 2 succeeds, so its id 41 counts as a success.
        service.permissionExecutor.executePermission(app, Permissions(41, 6, 2, profile, "camera", 3))
        service.settingsExecutor.executeSetting(app, MDMSettings(51, 7, 1, profile, 3))
        // Option 9 fails here, as it does in SettingsExecutorTest with code 567, so its id 52 is
        // an error.
        service.settingsExecutor.executeSetting(app, MDMSettings(52, 9, 1, profile, 3))

        // The collector is read from a private field by reflection, so renaming that field breaks
        // this test. Settings ids show up in it too, so the settings executor writes to this same
        // collector.
        val collector = PermissionExecutor::class.java.getDeclaredField("profileResultCollector")
            .apply { isAccessible = true }.get(service.permissionExecutor) as ProfileResultCollector
        assertEquals(listOf(41), collector.getPermissionsSuccessIds())
        assertEquals(listOf(51), collector.getSettingsSuccessIds())
        assertEquals(listOf(52), collector.getSettingsErrorIds())
        assertTrue(collector.hasErrors())
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS)?.takeIf { it.path == "/api/device/log" })
    }
}
