/*
 * Runs PermissionExecutor, taken from a created DeviceInfoService, while the app is device owner.
 * Each type_id sets or clears a user restriction or another policy and posts a log whose code the
 * tests check with logUploads. The dispatcher serves the tick field for /api/device/tick and a
 * success envelope for everything else. One test lets the service's own tick sync apply the
 * permissions and settings.
 */
package ru.ixdaza.mdm.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.media.AudioManager
import android.os.Looper.getMainLooper
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.AppClass
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.model.Permissions
import ru.ixdaza.mdm.data.service.DeviceInfoService

/** Job 7: permissions (and settings) from the tick answer, applied as device owner and logged. */
@RunWith(RobolectricTestRunner::class)
class PermissionExecutorTest {
    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(app, KioskModeReceiver::class.java)
    private val users = app.getSystemService(UserManager::class.java)!!
    private val server = MockWebServer()
    /**
     * Assigned before a service is created in the tests that need a real tick answer; the default
     * "{}" has no data.
     */
    private var tick = "{}"

    @Before
    fun setUp() {
        shadowOf(dpm).setDeviceOwner(admin)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/api/device/tick") tick else """{"success":true,"message":"ok"}"""
            )
        }
        server.start()
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().removeSuffix("/"))
            saveToken("tok")
            saveEnrollment()
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call builds a fresh service and returns its executor.
     */
    private fun executor() =
        Robolectric.buildService(DeviceInfoService::class.java).create().get().permissionExecutor

    /**
     * Uses a null profile id and no profile_link_id, so results are uploaded as logs rather than
     * collected.
     */
    private fun perm(id: Int, type: Int, value: Int, meta: String = """{"command_id":$id}""") =
        Permissions(id, type, value, meta, "p$id", null)

    @Test
    fun tickPermissionsAndSettingsAreAppliedAndLogged() {
        // Permission type 6, value 2 disables the camera and logs 462. Setting option 5, state 1
        // logs 558 and leaves the ringer silent.
        tick = """{"success":true,"message":"ok","data":{"updated_at":"","updated_in":"","uuid":"u",
            "permissions":[{"id":11,"type_id":6,"value":2,"meta_data":"{\"command_id\":1}","name":"camera","profile_id":null}],
            "settings":[{"id":21,"option_id":5,"option_state":1,"meta_data":"{\"command_id\":2}","profile_id":null}]}}"""
        Robolectric.buildService(DeviceInfoService::class.java).create()

        // the sync runs on IO and may wait for the main looper
        repeat(100) { if (server.requestCount < 3) { Thread.sleep(50); shadowOf(getMainLooper()).idle() } }
        assertEquals(setOf(0 to 462, 0 to 558), server.logUploads(2))
        assertTrue(dpm.getCameraDisabled(admin))
        assertEquals(AudioManager.RINGER_MODE_SILENT, app.getSystemService(AudioManager::class.java)!!.ringerMode)
    }

    @Test
    fun eachTypeSetsItsPolicyAndLogsItsCodes() {
        val executor = executor()
        // Value 2 sets the type's restrictions, here both factory reset and date/time for type 0.
        // Value 1 clears them again.
        executor.executePermission(app, perm(1, 0, 2))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_DATE_TIME))
        executor.executePermission(app, perm(2, 0, 1))
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        val restrictions = mapOf(
            1 to UserManager.DISALLOW_CONFIG_WIFI, 2 to UserManager.DISALLOW_CONFIG_TETHERING,
            3 to UserManager.DISALLOW_CONFIG_BLUETOOTH, 5 to UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS,
            7 to UserManager.DISALLOW_AIRPLANE_MODE, 8 to UserManager.DISALLOW_CONFIG_VPN,
            9 to UserManager.DISALLOW_OUTGOING_BEAM
        )
        // Ids 10 + type keep every call distinct.
        restrictions.keys.forEach { executor.executePermission(app, perm(10 + it, it, 2)) }
        restrictions.values.forEach { assertTrue(it, users.hasUserRestriction(it)) }
        // Type 6 with value 1 leaves the camera enabled. Type 10 with value 2 marks the status bar
        // disabled in preferences.
        executor.executePermission(app, perm(24, 4, 2))
        executor.executePermission(app, perm(26, 6, 1))
        executor.executePermission(app, perm(30, 10, 2))
        executor.executePermission(app, perm(31, 11, 2))

        assertFalse(dpm.getCameraDisabled(admin))
        assertTrue(SharedPreferenceHelper(app).isStatusBarDisabled())
        // success codes run 450 + 2 * type_id; the unknown type 11 logs nothing
        assertEquals((0..10).map { 0 to 450 + 2 * it }.toSet(), server.logUploads(12))
    }

    @Test
    fun aPolicyCallThatThrowsLogsTheErrorCode() {
        val executor = executor()
        // Without an active admin the type 1 policy call throws. It logs type_id 2 with 453, one
        // above the success code 452.
        dpm.removeActiveAdmin(admin)
        executor.executePermission(app, perm(1, 1, 2))
        assertEquals(setOf(2 to 453), server.logUploads(1))
    }

    @Test
    fun aFailedUploadDoesNotCrashTheApp() {
        val executor = executor()
        // With the server down the upload fails. One second later there must be no stored crash
        // file.
        server.shutdown()
        executor.executePermission(app, perm(1, 6, 2))
        Thread.sleep(1000)
        assertEquals(0, File(app.filesDir, "crashes").listFiles().orEmpty().size)
    }
}
