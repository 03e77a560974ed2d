/*
 * Launches the blocked screen with a block command and its metadata. It then checks both the shown
 * text and the log request the screen sends with the saved server address and token.
 */
package ru.ixdaza.mdm.screens

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import java.util.concurrent.TimeUnit

/** Job 10: the blocked screen, reporting the block command's success. */
@RunWith(RobolectricTestRunner::class)
class BlockActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsBlockedTextAndReportsSuccess() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Three success answers are queued so that any request the screen makes is answered; only
        // the first one is inspected.
        MockWebServer().use { server ->
            repeat(3) { server.enqueue(MockResponse().setBody("""{"success":true,"message":"ok"}""")) }
            SharedPreferenceHelper(app).apply {
                saveServerUrl(server.url("/").toString().trimEnd('/')); saveToken("tok"); saveEnrollment()
            }
            val intent = Intent(app, BlockActivity::class.java)
                .putExtra("command", 7).putExtra("metaData", """{"command_id":7}""")
            ActivityScenario.launch<BlockActivity>(intent).use {
                compose.onNodeWithTag("blockScreenTest").assertTextEquals(app.getString(R.string.device_is_blocked))
                // takeRequest returns null after 5 s without a request, and `!!` turns that into a
                // test failure.
                val request = server.takeRequest(5, TimeUnit.SECONDS)!!
                assertEquals("/api/device/log", request.path)
                assertEquals("Bearer tok", request.getHeader("Authorization"))
                val body = request.body.readUtf8()
                // Substring checks keep the assertion independent of field order. Event 401 with
                // type 0 is the report this test expects.
                assertTrue(body.contains("\"event_id\":401") && body.contains("\"type_id\":0"))
            }
        }
    }
}
