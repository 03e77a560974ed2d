/*
 * Turns kiosk update events into app installs: an install event becomes a JSON command string
 * passed to the view model's command executor, and an error event is only logged. Being a
 * FlowCollector, emit runs once for each event the flow delivers.
 */
package ru.ixdaza.mdm.screens.enrollment

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import ru.ixdaza.mdm.data.BasicLog

class KioskInstallCollector(
    private val viewModel: EnrollmentViewModel,
    private val context: Context
) : FlowCollector<KioskUpdateEvent> {
    override suspend fun emit(value: KioskUpdateEvent) {
        when (value) {
            is KioskUpdateEvent.Install -> {
                // Values are quoted and escaped so they cannot break the JSON structure
                val commandParams = """
                                                    {
                                                    "app_name": ${JSONObject.quote(value.appName)},
                                                    "app_path": ${JSONObject.quote(value.appUrl)},
                                                    "app_package": ${JSONObject.quote(value.appPackage)}
                                                     }
                                                    """.trimIndent()
                // The progress callback only writes a debug log line. Nothing here reports back to
                // the view model.
                viewModel.commandExecutor.installApp(context, commandParams, BasicLog.ACTION_INSTALL) { progress ->
                    Log.d("KioskInstall", "Progress: $progress%")
                }
            }

            is KioskUpdateEvent.Error -> {
                // The error is logged and then dropped, so the flow moves on to the next event.
                Log.e("KioskInstall", "Error: ${value.message}")
            }
        }
    }
}
