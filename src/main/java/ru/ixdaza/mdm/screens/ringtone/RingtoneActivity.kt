/*
 * Shows the ringtone screen. When the user presses stop, it passes the intent's metaData and
 * command id to the injected CommandExecutor's stopRingtone.
 */
package ru.ixdaza.mdm.screens.ringtone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.ixdaza.mdm.utils.CommandExecutor

@AndroidEntryPoint(ComponentActivity::class)
class RingtoneActivity : Hilt_RingtoneActivity() {
    @Inject
    lateinit var commandExecutor: CommandExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Получаем данные из Intent
        val metaData = intent.getStringExtra("metaData") ?: ""
        // If the extra is absent, command stays null and pressing stop does nothing. A missing
        // metaData becomes an empty string instead.
        val command = if (intent.hasExtra("command")) {
            intent.getIntExtra("command", -1)
        } else null
        
        setContent {
            RingtoneScreen(
                onStop = {
                    command?.let {
                        commandExecutor.stopRingtone(this, this, metaData, it)
                    }
                }
            )
        }
    }
}
