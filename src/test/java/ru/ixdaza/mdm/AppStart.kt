package ru.ixdaza.mdm

import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host: `mvn -q test -Dtest=AppStart [-Dip=... -Dsignature=...]`.
 * Robolectric creates AppClass, starts MainActivity with the QR extras, runs the services the app
 * starts, as the system would, prints the screen's texts and saves target/app-start.png. With
 * -Dmessage=... it then sends that text as the kiosk app does (ru.ixdaza.mdm.SEND_MESSAGE).
 * Not matched by surefire's default test names.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(app, MainActivity::class.java)
        // Each extra is set only when its property is given.
        System.getProperty("ip")?.let { intent.putExtra("ip", it) }
        System.getProperty("signature")?.let { intent.putExtra("signature", it) }
        val running = mutableMapOf<Class<Service>, ServiceController<Service>>()
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // The looper's clock and the real one advance together, so network answers arrive.
            repeat((System.getProperty("seconds") ?: "2").toInt() * 10) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                compose.waitForIdle()
                // Robolectric only records startService. Each started intent is delivered here,
                // one per step. One controller is kept per service class so later starts reach the
                // same instance, as on a device.
                shadowOf(app).nextStartedService?.let { started ->
                    @Suppress("UNCHECKED_CAST")
                    val service = Class.forName(started.component!!.className) as Class<Service>
                    running.getOrPut(service) { Robolectric.buildService(service, started).create() }
                        .withIntent(started).startCommand(0, 1)
                }
                if (it == 50) System.getProperty("message")?.let { text ->
                    app.sendBroadcast(Intent("ru.ixdaza.mdm.SEND_MESSAGE").setPackage(app.packageName).putExtra("message", text))
                }
            }
            // The unmerged tree at unlimited depth prints every node's text.
            println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            scenario.onActivity { activity ->
                val file = File("target/app-start.png")
                file.outputStream().use {
                    activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                println("screenshot: ${file.absolutePath}")
            }
        }
    }
}
