/*
 * Robolectric tests for DeviceInfoService's exchanges with a MockWebServer that records every
 * request and answers ticks from a per-test script. The `start` helper enrolls the app against
 * that server, posts a battery level and installs 55 extra packages, so the installed list is
 * longer than one 50-app chunk. The tests then create the service and wait for the tick and log
 * requests, parsing their bodies. They check chunking, the device fields sent only in the first
 * chunk, actions carried out from an answer, resending after a 500, and unenrolling after a 403.
 */
package ru.ixdaza.mdm.data.service

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.AppClass
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.screens.BlockActivity

@RunWith(RobolectricTestRunner::class)
class DeviceInfoServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Serves the tick answers in turn (the last repeats), enrolls the device and installs 55 more apps. */
    private fun start(vararg ticks: MockResponse) {
        // The dispatcher runs on the server's thread; `requests` is a copy-on-write list, so the
        // test thread can filter it while the server appends.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // The current request is added before counting, so n is at least 1 for a tick.
                // With three answers, the fourth tick gets ticks[minOf(4, 3) - 1] = ticks[2], so
                // the last answer repeats.
                val n = requests.count { it.path == "/api/device/tick" }
                return if (request.path == "/api/device/tick") ticks[minOf(n, ticks.size) - 1]
                else MockResponse().setBody("""{"success":true,"message":"ok"}""")
            }
        }
        server.start()
        // `server.url("/")` ends in a slash, and it is stripped before the base is saved.
        val url = server.url("/").toString().removeSuffix("/")
        SharedPreferenceHelper(app).apply { saveServerUrl(url); saveToken("tok"); saveEnrollment() }
        // Sticky, so the service can read it without registering first; level 42 on scale 100 is
        // what the first tick is expected to report as 42.0.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
            .putExtra(BatteryManager.EXTRA_SCALE, 100))
        // 55 packages plus those already present make more than 50, so at least two chunks are
        // sent.
        repeat(55) { i ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.example.app$i"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.app$i" }
            })
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart, running the main looper between polls. Bodies are read
     * from a clone, so the same request can be parsed again by a later call.
     */
    private fun waitFor(path: String, count: Int): List<JSONObject> {
        repeat(200) {
            val hits = requests.filter { it.path == path }
            if (hits.size >= count) return hits.map { JSONObject(it.body.clone().readUtf8()) }
            Thread.sleep(50)
            shadowOf(getMainLooper()).idle()
        }
        throw AssertionError("expected $count requests to $path, got ${requests.map { it.path }}")
    }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(getMainLooper()).idle()
        }
        throw AssertionError("condition not met")
    }

    /** Lets the service's clock run a second at a time until [n] ticks have gone out. */
    private fun ticksAfterIdling(n: Int): List<JSONObject> {
        // Each check moves the looper clock on by one second, so delayed ticks become due. 200
        // checks allow up to 200 simulated seconds.
        waitUntil {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            requests.count { it.path == "/api/device/tick" } >= n
        }
        return waitFor("/api/device/tick", n)
    }

    private fun ok(data: String = "null") =
        MockResponse().setBody("""{"success":true,"message":"ok","data":$data}""")

    @Test
    fun ticksInChunksCarriesOutActionsThenSendsOnlyChangesAnd403Unenrolls() {
        // meta_data is itself a JSON string, hence the escaped quotes inside it.
        val actions = """{"actions":[{"type_id":8,"meta_data":"{\"command_id\":7,\"message\":\"hi\"}","name":"Msg"}],
            "permissions":[],"settings":[],"updated_at":"","updated_in":"","uuid":""}"""
        // First tick gets the action, the second an empty success, and every later tick a 403.
        start(ok(actions), ok(), MockResponse().setResponseCode(403))
        // Counted before the service starts, so both chunks together must add up to this number.
        val total = app.packageManager.getInstalledPackages(0).size
        val service = Robolectric.buildService(DeviceInfoService::class.java).create().get()

        val (first, second) = waitFor("/api/device/tick", 2)
        assertEquals(50, first.getJSONArray("applications").length())
        assertEquals(42.0, first.getDouble("battery_level"), 0.0)
        assertTrue(first.has("storage_total"))
        // The second chunk carries the remainder and leaves out the device fields that only the
        // first chunk has.
        assertEquals(total - 50, second.getJSONArray("applications").length())
        assertFalse(second.has("battery_level"))
        // The answer's show-message action is carried out and logged with messageShowedSuccess
        val log = waitFor("/api/device/log", 1).single()
        // These event and type ids are the values this test expects for the logged action.
        assertEquals(417, log.getInt("event_id"))
        assertEquals(0, log.getInt("type_id"))

        // 15 s later only what changed since the saved snapshot goes out; this answer is 403
        val third = ticksAfterIdling(3)[2]
        assertTrue(third.has("uptime"))
        assertFalse(third.has("applications") || third.has("battery_level"))
        // The 403 is handled asynchronously, so the test waits for the flag to clear before
        // checking the token and the started activity.
        waitUntil { !SharedPreferenceHelper(app).isDeviceEnrolled() }
        assertNull(SharedPreferenceHelper(app).getToken())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The self-stop is checked only after 1.5 s of looper time has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aFailedLaterChunkIsSentAgain() {
        // ok, then a 500 for the second chunk, then ok for every later tick.
        start(ok(), MockResponse().setResponseCode(500), ok())
        Robolectric.buildService(DeviceInfoService::class.java).create()

        // The tick after the failed one is expected to carry a full 50-app chunk again.
        assertEquals(50, ticksAfterIdling(3)[2].getJSONArray("applications").length())
    }

    @Test
    fun forbiddenFirstChunkStopsTheChunksAndUnenrolls() {
        start(MockResponse().setResponseCode(403))
        Robolectric.buildService(DeviceInfoService::class.java).create()

        waitUntil { !SharedPreferenceHelper(app).isDeviceEnrolled() }
        // After a 403 on the first chunk, no further chunk is sent.
        assertEquals(1, requests.count { it.path == "/api/device/tick" })
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BlockActivity::class.java))
        )
    }
}
