/*
 * Tests the report-a-problem screen opened from the enrolled main screen against a MockWebServer.
 * Feedback requests are queued for inspection, and the `feedbackOk` flag sets their success field;
 * other paths get a plain success. Setup saves a server address, token and enrolled flag, so
 * MainActivity starts on the enrolled screen. The tests cover the length limit, blank text, a
 * failed send, a send without a token and a successful send that returns to the enrolled screen.
 */
package ru.ixdaza.mdm.screens

import android.app.Application
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Job 5: report a problem from the enrolled screen's messages route. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val feedback = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Read on the server thread and set on the test thread, so it is volatile.
     */
    @Volatile private var feedbackOk = false

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path != "/api/device/feedback") return MockResponse().setBody("""{"success":true,"message":"ok"}""")
                feedback.add(request)
                // The flag is false by default, so every feedback send fails unless a test sets
                // it.
                return MockResponse().setBody("""{"success":$feedbackOk,"message":"m"}""")
            }
        }
        server.start()
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().trimEnd('/')); saveToken("tok"); saveEnrollment()
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits for the enrolled screen before clicking, since the button only exists there.
     */
    private fun openMessages() {
        compose.waitUntil(5000) {
            compose.onAllNodesWithText(app.getString(R.string.device_already_enrolled)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Report a Problem").performClick()
        compose.onNodeWithTag("messageInput").assertExists()
    }

    @Test
    fun lengthBlankAndFailureRules() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openMessages()
            val input = compose.onNodeWithTag("messageInput")
            // 256 characters are rejected, so the field keeps its previous empty text and the
            // counter reads 0. Exactly 255 is accepted.
            input.performTextReplacement("a".repeat(256))
            compose.onNodeWithText("0 / 255").assertExists()
            input.performTextReplacement("a".repeat(255))
            compose.onNodeWithText("255 / 255").assertExists()

            // Blank text must send nothing; 300 ms without a request counts as none.
            input.performTextReplacement("   ")
            compose.onNodeWithTag("sendButton").performClick()
            compose.waitForIdle()
            assertNull(feedback.poll(300, TimeUnit.MILLISECONDS))

            input.performTextReplacement("Printer broken")
            compose.onNodeWithTag("sendButton").performClick()
            assertEquals("POST", feedback.poll(5, TimeUnit.SECONDS)!!.method)
            // After the failed send the text stays and sending is possible again.
            var again: RecordedRequest? = null
            // The first click after the failure may not send yet. The loop clicks up to 50 times
            // with 100 ms polls and checks each time that the text is still there.
            for (i in 0 until 50) {
                compose.waitForIdle()
                input.assertTextContains("Printer broken")
                compose.onNodeWithTag("sendButton").performClick()
                again = feedback.poll(100, TimeUnit.MILLISECONDS) ?: continue
                break
            }
            assertTrue(again!!.body.readUtf8().contains("Printer broken"))
        }
    }

    @Test
    fun sendWithoutTokenShowsTheErrorAndCanBeRetried() {
        // Removes the token directly from the preferences file, so sending fails and the error
        // text is shown.
        app.getSharedPreferences("EnrollmentPrefs", 0).edit().remove("enrollment_token").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            openMessages()
            compose.onNodeWithTag("messageInput").performTextReplacement("Printer broken")
            compose.onNodeWithTag("sendButton").performClick()
            val error = app.getString(R.string.error_message)
            compose.waitUntil(5000) { compose.onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty() }
            // With the token back, the same text is expected to send on the next click.
            SharedPreferenceHelper(app).saveToken("tok")
            compose.onNodeWithTag("sendButton").performClick()
            assertTrue(feedback.poll(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("Printer broken"))
        }
    }

    @Test
    fun successShowsTextAndGoesBack() {
        feedbackOk = true
        ActivityScenario.launch(MainActivity::class.java).use {
            openMessages()
            compose.onNodeWithTag("messageInput").performTextReplacement("Screen cracked")
            // The success text is shown before the screen goes back, so the clock is stepped frame
            // by frame to catch it. There are at most 100 steps, and stepping stops once the text
            // is found.
            compose.mainClock.autoAdvance = false
            compose.onNodeWithTag("sendButton").performClick()
            val request = feedback.poll(5, TimeUnit.SECONDS)!!
            assertEquals("Bearer tok", request.getHeader("Authorization"))
            assertTrue(request.body.readUtf8().contains("Screen cracked"))
            val sent = app.getString(R.string.success_message)
            repeat(100) {
                if (compose.onAllNodesWithText(sent).fetchSemanticsNodes().isEmpty()) compose.mainClock.advanceTimeByFrame()
            }
            compose.onNodeWithText(sent).assertExists()
            // With the clock running again, the input disappears and the enrolled screen returns.
            compose.mainClock.autoAdvance = true
            compose.waitUntil(5000) { compose.onAllNodesWithTag("messageInput").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(app.getString(R.string.device_already_enrolled)).assertExists()
        }
    }
}
