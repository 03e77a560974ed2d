/*
 * Starts the device info chain with one network-bound DeviceInfoWorker run, under the unique name
 * the worker reuses for its follow-up runs.
 */
package ru.ixdaza.mdm

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

class WorkerScheduler(private val workManager: WorkManager) {
    
    fun scheduleDeviceInfoWorker() {
        val workRequest = OneTimeWorkRequestBuilder<DeviceInfoWorker>()
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .build()

        // REPLACE cancels any pending or running chain under this name, so calling this restarts
        // the cycle instead of adding a second one.
        workManager.enqueueUniqueWork(
            "DeviceInfoWorker",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }
}
