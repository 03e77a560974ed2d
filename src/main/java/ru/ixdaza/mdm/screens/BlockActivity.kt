/*
 * Shows a full-screen black screen with a red "device is blocked" message. When the activity was
 * started with a command, it also reports that command as done through SettingsExecutor. onCreate
 * reads the intent extras, sets the Compose content, and only then reports the result. The content
 * is built in layers: blockedScreenContent applies ToolsIDMDMTheme, blockedScreenBody sits inside
 * the theme, and that body draws DeviceIsBlockedScreen.
 */
package ru.ixdaza.mdm.screens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.ui.theme.ToolsIDMDMTheme
import ru.ixdaza.mdm.utils.SettingsExecutor

@AndroidEntryPoint(ComponentActivity::class)
class BlockActivity : Hilt_BlockActivity() {
    /**
     * Hilt's generated base class fills this field during onCreate, so it must not be read before
     * super.onCreate runs.
     */
    @Inject
    lateinit var settingsExecutor: SettingsExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, so commandResult always gets a non-null value.
        val metaData = intent.getStringExtra("metaData") ?: ""
        // Started as HOME the activity has no command, so only the start from the block command
        // reports its success.
        val command = if (intent.hasExtra("command")) {
            // The -1 default only applies when the extra exists but is not an Int.
            intent.getIntExtra("command", -1)
        } else null

        setContent(content = blockedScreenContent)

        command?.let {
            // This is called only after setContent, so success is reported once the blocked screen
            // is set.
            settingsExecutor.commandResult(BasicLog.blockSuccess, 0, metaData, it)
        }
    }
}

@Composable
fun DeviceIsBlockedScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box aligns content to TopStart, but align(Center) on the Text overrides it and
        // centres the message.
        Text(
            text = stringResource(R.string.device_is_blocked),
            modifier = Modifier
                .align(Alignment.Center)
                .testTag("blockScreenTest")
                .padding(16.dp),
            color = Color.Red,
            style = MaterialTheme.typography.headlineLarge

        )
    }
}

// Blocked-screen body shown inside the app theme
internal val blockedScreenBody: @Composable () -> Unit = {
    DeviceIsBlockedScreen()
}

// Blocked screen wrapped in the app theme with default theme settings
internal val blockedScreenContent: @Composable () -> Unit = {
    ToolsIDMDMTheme(content = blockedScreenBody)
}
