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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.screens.kiosk.KioskActivity

/** Job 9: the kiosk home, its exit password and its back handling. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitForTag(tag: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeWithoutNotepad() {
        ActivityScenario.launch(KioskActivity::class.java).use {
            compose.waitUntil(5000) {
                compose.onAllNodesWithText("No Notepad App Installed").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun homeExitPasswordAndBack() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "ru.diman169.notepad"
            applicationInfo = ApplicationInfo().apply { packageName = "ru.diman169.notepad"; nonLocalizedLabel = "Notepad" }
        })
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskModeReceiver::class.java))
        ActivityScenario.launch(KioskActivity::class.java).use { scenario ->
            waitForTag("launcher_icon")
            compose.onNodeWithText("Notepad").assertExists()

            scenario.onActivity { it.onBackPressed(); assertFalse(it.isFinishing) }
            compose.onNodeWithTag("launcher_icon").assertExists()
            compose.onNodeWithTag("notepad_icon").performClick()
            scenario.onActivity { assertEquals("messages", it.navController.currentDestination?.route) }
            scenario.onActivity { it.onBackPressed() }
            scenario.onActivity { assertEquals("kiosk_home", it.navController.currentDestination?.route) }
            waitForTag("launcher_icon")

            compose.onNodeWithContentDescription("Exit kiosk mode").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("123")
            compose.onNodeWithText("Exit").performClick()
            compose.onNodeWithText(app.getString(R.string.incorrect_password)).assertExists()
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
            compose.onNode(hasSetTextAction()).performTextReplacement("111")
            compose.onNodeWithText("Exit").performClick()
            scenario.onActivity {
                assertEquals(MainActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
            }
        }
    }
}
