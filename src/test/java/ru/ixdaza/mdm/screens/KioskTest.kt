/*
 * Tests the kiosk home and leaving it. Without the notepad package, a placeholder text is shown.
 * With it installed, the app set as device owner and a kiosk password saved in EnrollmentPrefs,
 * the test walks through the home screen's back handling and the notepad route. It then tries a
 * wrong and a right exit password. A last test starts ExitKioskActivity alone, without a device
 * owner, and expects it to open MainActivity and finish.
 */
package ru.ixdaza.mdm.screens

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.screens.kiosk.ExitKioskActivity
import ru.ixdaza.mdm.screens.kiosk.KioskActivity

/** Job 9: the kiosk home, its exit password and its back handling, and leaving the kiosk. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Waits up to 5 s for any node with the tag.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeWithoutNotepad() {
        // No notepad package is installed here, so the home is expected to show the placeholder
        // text.
        ActivityScenario.launch(KioskActivity::class.java).use {
            compose.waitUntil(5000) {
                compose.onAllNodesWithText("No Notepad App Installed").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun homeExitPasswordAndBack() {
        // Installs the notepad package the kiosk looks for, labelled "Notepad", so its icon
        // appears.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "ru.diman169.notepad"
            applicationInfo = ApplicationInfo().apply { packageName = "ru.diman169.notepad"; nonLocalizedLabel = "Notepad" }
        })
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskModeReceiver::class.java))
        // Written straight into the preferences file and key the exit screen is expected to read.
        app.getSharedPreferences("EnrollmentPrefs", 0).edit().putString("kiosk_password", "4321").commit()
        ActivityScenario.launch(KioskActivity::class.java).use { scenario ->
            waitForTag("launcher_icon")
            compose.onNodeWithText("Notepad").assertExists()

            // Back on the kiosk home must not finish the activity.
            scenario.onActivity { it.onBackPressed(); assertFalse(it.isFinishing) }
            compose.onNodeWithTag("launcher_icon").assertExists()
            // The notepad icon leads to the "messages" route, and back returns to "kiosk_home".
            compose.onNodeWithTag("notepad_icon").performClick()
            scenario.onActivity { assertEquals("messages", it.navController.currentDestination?.route) }
            scenario.onActivity { it.onBackPressed() }
            scenario.onActivity { assertEquals("kiosk_home", it.navController.currentDestination?.route) }
            waitForTag("launcher_icon")

            compose.onNodeWithContentDescription("Exit kiosk mode").performClick()
            // this device's own password replaces the built-in one
            compose.onNode(hasSetTextAction()).performTextReplacement("111")
            compose.onNodeWithText("Exit").performClick()
            // A wrong password shows the error and starts no activity.
            compose.onNodeWithText(app.getString(R.string.incorrect_password)).assertExists()
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
            compose.onNode(hasSetTextAction()).performTextReplacement("4321")
            compose.onNodeWithText("Exit").performClick()
            scenario.onActivity {
                // The saved password "4321" opens MainActivity.
                assertEquals(MainActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
            }
        }
    }

    @Test
    fun exitWithoutDeviceOwnerStillReturnsToMain() {
        // Creating the activity is enough: it is expected to start MainActivity and finish during
        // onCreate.
        val exit = Robolectric.buildActivity(ExitKioskActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(exit).nextStartedActivity.component!!.className)
        assertTrue(exit.isFinishing)
    }
}
