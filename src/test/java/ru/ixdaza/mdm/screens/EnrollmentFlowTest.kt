/*
 * Tests the enrollment flow on MainActivity against a MockWebServer whose answers are scripted per
 * path in `answers`. A path with no entry gets a plain success, and an entry starting with "5"
 * makes the server reply with HTTP 500. Every enroll request is also queued in `enrollRequests`,
 * so tests can poll for it and check its method, body or query. Screens are driven through the
 * Compose rule and awaited by their texts. The last test checks UrlValidator and the view model's
 * version comparison directly.
 */
package ru.ixdaza.mdm.screens

import android.app.Application
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.data.service.DeviceInfoService
import ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel
import ru.ixdaza.mdm.utils.UrlValidator
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Jobs 1-4: start, enrollment by address and by QR data, the enrolled screen. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentFlowTest {
    /**
     * Empty rule: ActivityScenario starts the activity, and the rule only finds its Compose
     * content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val answers = mutableMapOf<String, String>()
    /**
     * A blocking queue lets the test thread poll with a timeout while the server thread adds
     * requests.
     */
    private val enrollRequests = LinkedBlockingQueue<RecordedRequest>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query is cut off for lookup, so "/api/device/enroll?signature=abc" still
                // matches, while the queued request keeps its full path.
                val path = request.path!!.substringBefore('?')
                if (path == "/api/device/enroll") enrollRequests.add(request)
                val body = answers[path] ?: return MockResponse().setBody("""{"success":true,"message":"ok"}""")
                // The "5" prefix is this test's convention for an error status; "500" in the map
                // yields a 500 with no body.
                return if (body.startsWith("5")) MockResponse().setResponseCode(500) else MockResponse().setBody(body)
            }
        }
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Same form, without a trailing slash, as the server URL the app is expected to save.
     */
    private val base get() = server.url("/").toString().trimEnd('/')
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Matches substrings, so labels with appended values still count, and fails after 5 s.
     */
    private fun waitForText(s: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Seeds address, token and enrolled flag so MainActivity opens as an already enrolled device.
     */
    private fun enrolledPrefs() = SharedPreferenceHelper(app).apply {
        saveServerUrl(base); saveToken("tok"); saveEnrollment()
    }

    @Test
    fun startShowsEnrollmentScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Background Image").assertExists()
            compose.onNodeWithContentDescription("TMDM Logo").assertExists()
            compose.onNodeWithTag("url_input").assertExists()
            compose.onNodeWithText(text(R.string.connect)).assertExists()
        }
    }

    @Test
    fun enrollByAddressAwaitsApprovalThenEnrolls() {
        val logged = CopyOnWriteArrayList<String>()
        // Collects every message logged through the root java.util.logging logger, so the HTTP log
        // can be checked after the flow.
        val capture = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger("").addHandler(capture)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("url_input").performTextReplacement("http://")
            compose.onNodeWithText(text(R.string.connect)).performClick()
            waitForText(text(R.string.invalid_url))

            // A success with no data is expected to leave the device waiting for approval.
            answers["/api/device/enroll"] = """{"success":true,"message":"wait","data":null}"""
            compose.onNode(hasSetTextAction()).performTextReplacement(base)
            compose.onNodeWithText(text(R.string.connect)).performClick()
            waitForText(text(R.string.approval_pending_message))
            val first = enrollRequests.poll(5, TimeUnit.SECONDS)!!
            assertEquals("POST", first.method)
            assertTrue(first.body.readUtf8().contains("\"serial_number\""))

            // The next enroll answer carries the token and expiry; "check status" sends the enroll
            // request again.
            answers["/api/device/enroll"] =
                """{"success":true,"message":"ok","data":{"token":"t1","expires_at":"2030-01-01"}}"""
            compose.onNodeWithText(text(R.string.check_status)).performClick()
            waitForText(text(R.string.device_enrolled))
            assertNotNull(enrollRequests.poll(5, TimeUnit.SECONDS))
            val prefs = SharedPreferenceHelper(app)
            assertEquals("t1", prefs.getToken())
            assertEquals("2030-01-01", prefs.getExpiryTime())
            assertTrue(prefs.isDeviceEnrolled())
            assertEquals(base, prefs.getServerUrl())
            // Enrolling is expected to leave exactly one DailyTokenRefresh work item enqueued.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DailyTokenRefresh").get()
            assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        }
        Logger.getLogger("").removeHandler(capture)
        // the issued token stays out of the HTTP log
        assertTrue(logged.any { it.contains("/api/device/enroll") })
        assertFalse(logged.any { it.contains("\"token\":\"t1\"") })
    }

    @Test
    fun enrollFailuresShowError() {
        ActivityScenario.launch(MainActivity::class.java).use {
            answers["/api/device/enroll"] = "500"
            compose.onNodeWithTag("url_input").performTextReplacement(base)
            compose.onNodeWithText(text(R.string.connect)).performClick()
            waitForText(text(R.string.server_error))

            // With the server down, the request fails to connect, which is expected to show the
            // network failure text instead of the server error.
            server.shutdown()
            compose.onNode(hasSetTextAction()).performTextReplacement(base)
            compose.onNodeWithText(text(R.string.connect)).performClick()
            waitForText(text(R.string.network_failure))
        }
    }

    @Test
    fun enrollFromQrSendsSignature() {
        answers["/api/device/enroll"] =
            """{"success":true,"message":"ok","data":{"token":"t2","expires_at":"2030-01-01"}}"""
        // QR data arrives as the ip and signature extras. Enrollment starts without typing, and
        // the signature is expected as a query parameter.
        val intent = Intent(app, MainActivity::class.java).putExtra("ip", base).putExtra("signature", "abc")
        ActivityScenario.launch<MainActivity>(intent).use {
            waitForText(text(R.string.device_enrolled))
            val request = enrollRequests.poll(5, TimeUnit.SECONDS)!!
            assertEquals("/api/device/enroll?signature=abc", request.path)
            assertEquals("t2", SharedPreferenceHelper(app).getToken())
        }
    }

    @Test
    fun enrolledScreenShowsLabelsQrUpdateAndMessages() {
        enrolledPrefs()
        // Gives the shadow telephony service an IMEI, so the QR dialog can show it.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("356938035643809")
        // Versions 1.9, 1.10 and 1.2 are offered. A numeric comparison picks 1.10 (10 > 9), where
        // a text comparison would pick 1.9.
        answers["/api/device/check-update"] = """{"success":true,"message":"ok","data":[
            {"name":"A","package":"ru.ixdaza.mdm","version":"1.9","min_os":"8","size":"1","url":"u9"},
            {"name":"A","package":"ru.ixdaza.mdm","version":"1.10","min_os":"8","size":"1","url":"u10"},
            {"name":"A","package":"ru.ixdaza.mdm","version":"1.2","min_os":"8","size":"1","url":"u2"}]}"""
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText(text(R.string.device_already_enrolled))
            waitForText(text(R.string.update_available))
            compose.onNodeWithText(text(R.string.install_update)).assertExists()
            // An empty argument leaves only the label's fixed text, which is matched as a
            // substring whatever the value.
            compose.onNodeWithText(text(R.string.version_label, ""), substring = true).assertExists()
            compose.onNodeWithText(text(R.string.ip_label, ""), substring = true).assertExists()
            lateinit var vm: EnrollmentViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[EnrollmentViewModel::class.java] }
            assertEquals("1.10", vm.updateAvailable.value!!.version)
            // Drains the started-service queue until it returns null, then looks for
            // DeviceInfoService among the started services.
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }
            assertTrue(DeviceInfoService::class.java.name in started.toList())

            compose.onNodeWithContentDescription(text(R.string.qr_code)).performClick()
            compose.onNodeWithText(text(R.string.device_qr)).assertExists()
            compose.onNodeWithContentDescription("QR").assertExists()
            // Switching the QR to IMEI should show the IMEI value and still draw a QR image.
            compose.onNodeWithText("IMEI").performClick()
            compose.onNodeWithText("356938035643809").assertExists()
            compose.onNodeWithContentDescription("QR").assertExists()
            compose.onNodeWithContentDescription("Close").performClick()

            compose.onNodeWithContentDescription("Report a Problem").performClick()
            compose.onNodeWithTag("messageInput").assertExists()
        }
    }

    @Test
    fun urlAndVersionRules() {
        // Leading and trailing spaces are trimmed, and https is added when no scheme is given. The
        // space inside "bad host" makes URI parsing throw, so the result is null.
        assertEquals("https://localhost:8080", UrlValidator.validateAndFormatUrl(" localhost:8080 "))
        assertEquals("https://mdm.example", UrlValidator.validateAndFormatUrl("https://mdm.example"))
        assertEquals(null, UrlValidator.validateAndFormatUrl("http://"))
        assertEquals(null, UrlValidator.validateAndFormatUrl("bad host"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                val vm = ViewModelProvider(it)[EnrollmentViewModel::class.java]
                // "1.2" equals "1.2.0", so missing parts count as 0; "1.x" equals "1.0", so a part
                // that is not a number also counts as 0.
                assertEquals(0, vm.compareVersions("1.2", "1.2.0"))
                assertTrue(vm.compareVersions("1.10", "1.9") > 0)
                assertTrue(vm.compareVersions("2.0", "10.0") < 0)
                assertEquals(0, vm.compareVersions("1.x", "1.0"))
            }
        }
    }
}
