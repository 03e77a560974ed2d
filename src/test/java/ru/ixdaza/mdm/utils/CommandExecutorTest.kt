/*
 * Drives the app's CommandExecutor, taken from the Hilt entry point on
 * AppInstallBroadcastReceiver, against a MockWebServer and checks two things: which activities
 * each command starts, and which event ids it posts to /api/device/log. setUp saves the server
 * URL, token and enrollment and makes the app device owner before the executor is fetched. Uploads
 * arrive off the test thread, so results are awaited with logged, which polls the recorded
 * requests while idling the main looper. startedActivities drains Robolectric's started-activity
 * queue in start order.
 */
package ru.ixdaza.mdm.utils

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.AppClass
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.receiver.AppInstallBroadcastReceiver
import ru.ixdaza.mdm.screens.BlockActivity
import ru.ixdaza.mdm.screens.kiosk.KioskActivity
import ru.ixdaza.mdm.screens.ringtone.RingtoneActivity
import ru.ixdaza.tkiosk.IKioskService

@RunWith(RobolectricTestRunner::class)
class CommandExecutorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AppClass>()
    /**
     * The dispatcher thread appends and the test thread reads, hence a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()
    private lateinit var url: String
    private lateinit var executor: CommandExecutor

    @Before
    fun setUp() {
        // Paths under /files/ get a 20000-byte body so an APK download has content. Every other
        // path gets the success envelope.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return if (request.path!!.startsWith("/files/")) MockResponse().setBody(Buffer().write(ByteArray(20000)))
                else MockResponse().setBody("""{"success":true,"message":"ok"}""")
            }
        }
        server.start()
        // Saved without the trailing slash; requests are later matched on full paths such as
        // /api/device/log.
        url = server.url("/").toString().removeSuffix("/")
        SharedPreferenceHelper(app).apply { saveServerUrl(url); saveToken("tok"); saveEnrollment() }
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, KioskModeReceiver::class.java))
        // The executor comes out of the application's Hilt graph, so it has the same dependencies
        // the install receiver's entry point provides.
        executor = EntryPointAccessors.fromApplication(app, AppInstallBroadcastReceiver.AppInstallEntryPoint::class.java)
            .commandExecutor()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Event ids of the results logged so far, waiting (bounded) until [expected] are all there. */
    private fun logged(vararg expected: Int): List<Int> {
        // Each round re-parses every log request seen so far and returns once all expected ids are
        // present; extra ids are allowed. After 200 rounds of 50 ms, about 10 s, it fails and
        // lists what arrived.
        var ids = emptyList<Int>()
        repeat(200) {
            ids = requests.filter { it.path == "/api/device/log" }
                .map { JSONObject(it.body.clone().readUtf8()).getInt("event_id") }
            if (ids.containsAll(expected.toList())) return ids
            Thread.sleep(50)
            // Idling runs work the app posted to the main thread, which some results wait on.
            shadowOf(getMainLooper()).idle()
        }
        throw AssertionError("expected ${expected.toList()}, logged $ids")
    }

    /**
     * Registers pkg with one activity, pkg.Main, answering MAIN with LAUNCHER and DEFAULT, so a
     * launcher lookup for pkg resolves to that activity.
     */
    private fun installWithLauncher(pkg: String) {
        val shadowPm = shadowOf(app.packageManager)
        shadowPm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        shadowPm.addActivityIfNotPresent(main)
        shadowPm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    // In start order (Robolectric hands out the latest first)
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    @Test
    fun blockStartsBlockActivityAndUnblockLogs403() {
        // Type 0 starts BlockActivity and logs 401. Building that activity makes it the one in
        // front for the unblock below.
        executor.executeCommand(app, 0, """{"command_id":1}""")
        val block = startedActivities().single()
        assertEquals(BlockActivity::class.java.name, block.component?.className)
        val blocked = Robolectric.buildActivity(BlockActivity::class.java, block).setup()
        logged(401)

        // Unblock works on the activity in front
        executor.executeCommand(app, 1, """{"command_id":2}""")
        // Unblock logs 403 = 401 + 2 * 1 and starts MainActivity, the only start since the block
        // was drained.
        logged(403)
        assertEquals(MainActivity::class.java.name, startedActivities().single().component?.className)
        blocked.destroy()
    }

    @Test
    fun commandsReportTheirBasicLogCodes() {
        // Installed first so the type 5 launch below finds a launcher activity.
        installWithLauncher("com.example.there")
        executor.executeCommand(app, 2, """{"command_id":1}""")
        executor.executeCommand(app, 5, """{"command_id":2,"app_package":"com.example.there"}""")
        executor.executeCommand(app, 8, """{"command_id":3,"message":"hello"}""")
        executor.executeCommand(app, 12, """{"command_id":4}""")
        executor.executeCommand(app, 13, """{"command_id":5}""")
        // A launch without app_package fails: 402 + 2 * type_id
        executor.executeCommand(app, 5, """{"command_id":6}""")

        // Success codes run 401 + 2 * type_id: 2 gives 405, 5 gives 411, 8 gives 417, 13 gives
        // 427. Type 12's code is not listed, and logged only requires the ids given.
        logged(405, 411, 417, 427, 412)
        val started = startedActivities()
        // The list must match exactly, so among these commands only the launch, type 12 and type
        // 13 start anything. The home intent has no component and is matched by its single
        // category.
        assertEquals(
            listOf("com.example.there.Main", KioskActivity::class.java.name, Intent.CATEGORY_HOME),
            started.map { it.component?.className ?: it.categories?.single() }
        )
        // started[1] is KioskActivity; it carries the type 12 command's command_id 4 as the
        // commandId extra.
        assertEquals(4, started[1].getIntExtra("commandId", 0))
    }

    @Test
    fun messagesSentBeforeTheKioskServiceConnectsAllArrive() {
        val received = mutableListOf<String>()
        // Binding the kiosk service intent resolves to this stub, which records each message it
        // gets.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("ru.ixdaza.tkiosk.KIOSK_SERVICE").setPackage("ru.ixdaza.tkiosk"),
            ComponentName("ru.ixdaza.tkiosk", "ru.ixdaza.tkiosk.KioskService"),
            object : IKioskService.Stub() { override fun receiveMessage(message: String) { received += message } }
        )
        val sender = KioskMessageSender(app)
        // Both messages are sent before the looper is idled, so before the connection is
        // delivered; both must still arrive, in order.
        sender.sendMessage("first")
        sender.sendMessage("second")
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("first", "second"), received)
    }

    @Test
    fun installAndUninstallReportThroughTheReceiverAndThePendingLaunchFollows() {
        val pkg = "com.example.later"
        // The package is not installed yet, so this launch starts nothing now; it is expected to
        // run after the install below.
        executor.executeCommand(app, 5, """{"command_id":1,"app_package":"$pkg"}""")
        assertNull(shadowOf(app).nextStartedActivity)

        // Type 3 downloads the APK from the dispatcher's /files/ path and commits a
        // PackageInstaller session.
        executor.executeCommand(app, 3, """{"command_id":2,"app_path":"$url/files/x.apk","app_package":"$pkg"}""")
        // Robolectric's commit reports without EXTRA_STATUS, which the receiver reads as a failure
        logged(408)
        // The test expects exactly one session. FLAG_NO_CREATE returns only a PendingIntent that
        // already exists, so this finds the receiver's intent only if the app used the session id
        // as its request code; otherwise getBroadcast gives null and send throws.
        val session = app.packageManager.packageInstaller.allSessions.single().sessionId
        installWithLauncher(pkg)
        // The system's answer: the same broadcast, filled in with the success status
        val status = Intent(app, AppInstallBroadcastReceiver::class.java).setAction(AppInstallBroadcastReceiver.ACTION_INSTALL_STATUS)
        PendingIntent.getBroadcast(app, session, status, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // 407 = 401 + 2 * 3 is the install success. 411 is the held launch from the first command,
        // which now opens pkg.Main.
        logged(407, 411)
        assertEquals(ComponentName(pkg, "$pkg.Main"), shadowOf(app).nextStartedActivity.component)

        // Type 4 uninstalls. The status receiver the app handed to the shadow installer is fired
        // with success, which gives 409 = 401 + 2 * 4.
        executor.executeCommand(app, 4, """{"command_id":3,"app_package":"$pkg"}""")
        shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(pkg)
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        logged(409)
    }

    @Test
    fun ringPlaysUntilTheStopButtonAndLogsTheResult() {
        // Type 9 starts RingtoneActivity. Pressing its stop button logs 419 = 401 + 2 * 9, checked
        // while the scenario is still open.
        executor.executeCommand(app, 9, """{"command_id":4}""")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(RingtoneActivity::class.java.name, started.component?.className)
        ActivityScenario.launch<RingtoneActivity>(started).use {
            compose.onNodeWithText(app.getString(R.string.stop_the_call)).performClick()
            logged(419)
        }
    }
}
