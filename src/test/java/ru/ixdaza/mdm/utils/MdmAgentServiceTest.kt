/*
 * Binds MdmAgentService through its AIDL interface after saving server, token and enrollment. It
 * checks three things: update queries against /api/device/check-update, installing the offered
 * update by downloading its url, and the QR descriptor built from serial and IMEI.
 */
package ru.ixdaza.mdm.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper

@RunWith(RobolectricTestRunner::class)
class MdmAgentServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Preferences are saved before the service is created. For a binder in the same process,
     * asInterface returns the stub itself, so the calls below run directly.
     */
    private fun bind(): IMdmAgentService {
        SharedPreferenceHelper(app).apply {
            saveServerUrl(server.url("/").toString().removeSuffix("/")); saveToken("tok"); saveEnrollment()
        }
        val binder = Robolectric.buildService(MdmAgentService::class.java).create().get().onBind(Intent())
        return IMdmAgentService.Stub.asInterface(binder)
    }

    @Test
    fun offersAndInstallsTheServersUpdate() {
        val update = """{"success":true,"message":"","data":[{"name":"Kiosk","package":"ru.ixdaza.tkiosk",
            "version":"9.0","min_os":"8","size":"1","url":"${server.url("/files/kiosk.apk")}"}]}"""
        // The three agent calls each use one enqueued answer, in order; the fourth answer is the
        // APK body for the download.
        repeat(3) { server.enqueue(MockResponse().setBody(update)) }
        server.enqueue(MockResponse().setBody("apk"))
        val agent = bind()

        assertTrue(agent.isUpdateAvailable("ru.ixdaza.tkiosk"))
        val check = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The query carries version=0 for ru.ixdaza.tkiosk, which this test does not install.
        assertEquals("/api/device/check-update?package=ru.ixdaza.tkiosk&version=0", check.path)
        assertEquals("Bearer tok", check.getHeader("Authorization"))
        assertEquals("9.0", agent.getUpdateVersion("ru.ixdaza.tkiosk"))
        assertTrue(agent.installUpdate("ru.ixdaza.tkiosk"))
        // These two requests are the remaining check-update calls; the fourth request is the
        // download of the url from the answer's data.
        server.takeRequest(5, TimeUnit.SECONDS)
        server.takeRequest(5, TimeUnit.SECONDS)
        assertEquals("/files/kiosk.apk", server.takeRequest(5, TimeUnit.SECONDS)?.path)
    }

    @Test
    fun declinedUpdateAndQrDescriptor() {
        // With success false, there is no update: false, an empty version string, and a refused
        // install.
        repeat(3) { server.enqueue(MockResponse().setBody("""{"success":false,"message":"none"}""")) }
        ShadowBuild.setSerial("SN-1")
        // READ_PHONE_STATE is granted so the IMEI set on the shadow TelephonyManager can be read
        // into the descriptor.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setImei("356938035643809")
        val agent = bind()

        assertFalse(agent.isUpdateAvailable("ru.ixdaza.tkiosk"))
        assertEquals("", agent.getUpdateVersion("ru.ixdaza.tkiosk"))
        assertFalse(agent.installUpdate("ru.ixdaza.tkiosk"))
        val qr = JSONObject(agent.deviceQrDescriptor)
        assertEquals("SN-1", qr.getString("serial"))
        assertEquals("356938035643809", qr.getString("imei"))
    }
}
