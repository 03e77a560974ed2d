/*
 * Checks crash handling around filesDir/crashes. An exception, whether uncaught or reported
 * directly, is stored there. It is posted to /api/device/report with the saved bearer token only
 * when the debug_mode preference is 1, and the stored file is removed after a successful upload.
 * Each test saves the server URL and token first. tearDown clears the default uncaught handler
 * because each AppClass wraps whatever handler it finds.
 */
package ru.ixdaza.mdm.utils

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdaza.mdm.AppClass
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper

@RunWith(RobolectricTestRunner::class)
class ExceptionReporterTest {
    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    private val server = MockWebServer()
    /**
     * Stored crashes are written here; a successful upload leaves it empty.
     */
    private val crashes = File(app.filesDir, "crashes")

    @Before
    fun setUp() {
        server.start()
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().removeSuffix("/"))
            saveToken("tok")
        }
    }

    @After
    fun tearDown() {
        server.shutdown()
        // each test's AppClass chains onto the handler the last one set
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /**
     * commit() writes synchronously, so the mode is in place before the next call reads it.
     */
    private fun debugMode(value: Int) =
        app.getSharedPreferences("EnrollmentPrefs", 0).edit().putInt("debug_mode", value).commit()

    /**
     * Waits up to 100 × 50 ms for the directory to empty but never fails itself; the size
     * assertion after it does. list()!! expects the directory to exist by then.
     */
    private fun awaitNoCrashes() = repeat(100) { if (crashes.list()!!.isNotEmpty()) Thread.sleep(50) }

    @Test
    fun uncaughtExceptionIsStoredAndReportedInDebugMode() {
        debugMode(1)
        server.enqueue(MockResponse().setBody("""{"success":true,"message":"ok"}"""))

        // Calling the installed handler directly exercises it without killing the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/device/report", request.path)
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        assertTrue(request.body.readUtf8().contains("IllegalStateException: boom"))
        awaitNoCrashes()
        assertEquals(0, crashes.list()!!.size)
    }

    @Test
    fun storedCrashesWaitForDebugModeAndAreSentAtStart() {
        // debug_mode is not set here, so the crash is stored and nothing reaches the server within
        // 300 ms.
        app.exceptionReporter.reportException(RuntimeException("first"))
        assertEquals(1, crashes.list()!!.size)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        debugMode(1)
        server.enqueue(MockResponse().setBody("""{"success":true,"message":"ok"}"""))
        // Once debug mode is on, the stored file is sent and then deleted.
        app.exceptionReporter.sendAllStoredCrashes()

        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("RuntimeException: first"))
        awaitNoCrashes()
        assertEquals(0, crashes.list()!!.size)
    }
}
