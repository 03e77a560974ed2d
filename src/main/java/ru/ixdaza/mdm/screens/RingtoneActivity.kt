package ru.ixdaza.mdm.screens

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.ixdaza.mdm.utils.CommandExecutor

class RingtoneActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so stopRingtone always receives a non-null
        // value.
        val metaData = intent.getStringExtra("metaData") ?: ""
        setContent {
            // The stop callback captures this activity and the metaData read at creation.
            RingtoneScreen(
                onStop = {
                    // Используем вынесенную логику
                    CommandExecutor.stopRingtone(this, metaData)
                }
            )
        }
    }
}
