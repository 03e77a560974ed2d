/*
 * Shows the ringtone screen and wires its stop action to the injected CommandExecutor, using the
 * metaData and command extras read once from the launching intent.
 */
package ru.ixdaza.mdm.screens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.ixdaza.mdm.screens.ringtone.RingtoneScreen
import ru.ixdaza.mdm.utils.CommandExecutor

@AndroidEntryPoint(ComponentActivity::class)
class RingtoneActivity : Hilt_RingtoneActivity() {
    /**
     * Hilt fills this during super.onCreate, so it is set before any stop click can reach it.
     */
    @Inject
    lateinit var commandExecutor: CommandExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to "" and -1, so stopRingtone gets a non-null string and an int
        // in every case.
        val metaData = intent.getStringExtra("metaData") ?: ""
        val command = intent.getIntExtra("command", -1)
        setContent {
            // The activity is passed as both leading arguments, together with the extras captured
            // in onCreate.
            RingtoneScreen(
                onStop = {
                    // Используем вынесенную логику
                    commandExecutor.stopRingtone(this, this, metaData, command)
                }
            )
        }
    }
}
