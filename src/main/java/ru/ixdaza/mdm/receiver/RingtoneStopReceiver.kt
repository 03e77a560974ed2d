/*
 * Turns a stop broadcast into a call to CommandExecutor.stopRingtone, which stops the shared
 * ringtone, reports the result and finishes the ringing screen.
 */
package ru.ixdaza.mdm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import ru.ixdaza.mdm.screens.ringtone.RingtoneActivity
import ru.ixdaza.mdm.utils.CommandExecutor

/**
 * Stops the ringing started by a ring command, with the same extras as RingtoneActivity
 * ("metaData" and "command"), and closes RingtoneActivity when it is in front.
 */
class RingtoneStopReceiver : BroadcastReceiver() {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RingtoneStopReceiverEntryPoint {
        fun commandExecutor(): CommandExecutor
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The singleton CommandExecutor holds the ringtone that the ring command started, so this
        // same instance must be used to stop it.
        val commandExecutor = EntryPointAccessors.fromApplication(
            context.applicationContext,
            RingtoneStopReceiverEntryPoint::class.java
        ).commandExecutor()
        val metaData = intent.getStringExtra("metaData") ?: ""
        val command = intent.getIntExtra("command", 0)

        // When another activity is in front, the cast yields null; the ringtone still stops and no
        // screen is closed.
        commandExecutor.stopRingtone(
            commandExecutor.getActivity(context) as? RingtoneActivity,
            context,
            metaData,
            command
        )
    }

    companion object {
        const val ACTION_STOP_RINGTONE = "ru.ixdaza.mdm.STOP_RINGTONE"
    }
}
