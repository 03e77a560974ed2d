/*
 * Sends the broadcast the kiosk app sends, SEND_MESSAGE with a message extra, and expects two
 * things. The message is posted to /api/device/feedback, and a MESSAGE_SEND_RESULT broadcast goes
 * back to ru.ixdaza.tkiosk with message_sent_success telling whether the post worked.
 */
package ru.ixdaza.mdm.utils

import android.app.Application
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper

@RunWith(RobolectricTestRunner::class)
class MessageReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /** Broadcasts [message] as the kiosk app does and returns the result sent back to it. */
    private fun relay(message: String): Intent {
        app.sendBroadcast(Intent("ru.ixdaza.mdm.SEND_MESSAGE").setPackage(app.packageName).putExtra("message", message))
        // Up to 200 rounds of 50 ms, idling the main looper each time so the receiver's result
        // broadcast can go out.
        repeat(200) {
            shadowOf(getMainLooper()).idle()
            shadowOf(app).broadcastIntents.lastOrNull { it.action == "ru.ixdaza.tkiosk.MESSAGE_SEND_RESULT" }
                ?.let { shadowOf(app).clearBroadcastIntents(); return it }
            Thread.sleep(50)
        }
        throw AssertionError("no MESSAGE_SEND_RESULT")
    }

    @Test
    fun relaysTheMessageAsFeedbackAndReportsTheResult() {
        // The first relay gets a success envelope and the second gets HTTP 500.
        server.enqueue(MockResponse().setBody("""{"success":true,"message":"ok"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().removeSuffix("/")); saveToken("tok"); saveEnrollment()
        }

        val sent = relay("Screen is broken")
        val feedback = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/device/feedback", feedback.path)
        // The body is exactly a JSON object holding the message.
        assertEquals("""{"message":"Screen is broken"}""", feedback.body.readUtf8())
        assertEquals("ru.ixdaza.tkiosk", sent.`package`)
        assertEquals(true, sent.getBooleanExtra("message_sent_success", false))

        // The default is true, so this passes only if the extra is explicitly false after the 500.
        assertEquals(false, relay("again").getBooleanExtra("message_sent_success", true))
    }
}
