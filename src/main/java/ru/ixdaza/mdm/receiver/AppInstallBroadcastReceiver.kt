/*
 * Handles each PackageInstaller callback for a committed session or an uninstall. A
 * pending-user-action status opens the system confirmation screen and waits for a later callback.
 * A final status becomes a success or error result through CommandExecutor, using the extras that
 * installResultSender put on the intent. After a successful install, a launch that was queued for
 * the package is run.
 */
package ru.ixdaza.mdm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.utils.CommandExecutor
import ru.ixdaza.mdm.utils.PendingLaunchQueue

/**
 * Receives the PackageInstaller status of the installs and uninstalls started by CommandExecutor,
 * reports it, and launches the app a launch command was waiting for.
 */
class AppInstallBroadcastReceiver : BroadcastReceiver() {

    /**
     * Lets this receiver, which Hilt does not inject, fetch the singleton CommandExecutor from the
     * application component.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AppInstallEntryPoint {
        fun commandExecutor(): CommandExecutor
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to failure, so such a broadcast is reported as an error.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)

        // Without device owner the system asks the user to confirm; the final status comes later
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(confirmIntent)
            return
        }

        val commandExecutor = EntryPointAccessors.fromApplication(
            context.applicationContext,
            AppInstallEntryPoint::class.java
        ).commandExecutor()
        // These extras come from installResultSender; when they are missing, the result is
        // reported with empty meta data and command id 0.
        val metaData = intent.getStringExtra("metaData") ?: ""
        val commandId = intent.getIntExtra("commandId", 0)
        // A missing typeId counts as an install.
        val uninstall = intent.getIntExtra("typeId", BasicLog.ACTION_INSTALL) == BasicLog.ACTION_UNINSTALL

        if (status == PackageInstaller.STATUS_SUCCESS) {
            commandExecutor.commandResult(
                if (uninstall) BasicLog.appUninstallSuccess else BasicLog.appInstallSuccess,
                0,
                metaData,
                commandId
            )
            // Without a package name no queued launch can be matched, so the method ends after the
            // report.
            val packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) ?: return
            // remove takes the waiting launch out of the queue, so it runs at most once; null
            // means nothing was waiting.
            PendingLaunchQueue.remove(packageName)?.let { (launchContext, launchMetaData, launchCommandId) ->
                commandExecutor.launchApp(launchContext, packageName, launchMetaData, launchCommandId)
            }
        } else {
            Log.e("AppInstallReceiver", "Status $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            // Every status other than success, such as abort, conflict or failure, is reported
            // with status 2.
            commandExecutor.commandResult(
                if (uninstall) BasicLog.appUninstallError else BasicLog.appInstallError,
                2,
                metaData,
                commandId
            )
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "ru.ixdaza.mdm.APP_INSTALL_STATUS"
    }
}
