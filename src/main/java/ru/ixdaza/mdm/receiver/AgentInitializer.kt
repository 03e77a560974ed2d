/*
 * Short-lived service that starts DeviceInfoService in the foreground only when the preferences
 * mark the device enrolled, and then stops itself in the same call.
 */
package ru.ixdaza.mdm.receiver

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.service.DeviceInfoService

/**
 * Starts the agent's sync service for an enrolled device, then stops itself.
 */
@AndroidEntryPoint(Service::class)
class AgentInitializer : Hilt_AgentInitializer() {

    @Inject
    lateinit var sharedPref: ISharedPreferenceHelper

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (sharedPref.isDeviceEnrolled()) {
            // A service started this way must call startForeground soon after starting, or Android
            // stops the app.
            ContextCompat.startForegroundService(this, Intent(this, DeviceInfoService::class.java))
        }
        // stopSelf with startId stops the service only if no newer start request has arrived
        // since.
        stopSelf(startId)
        // The system does not restart it after a kill; AppClass starts it again on each process
        // start.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
