/*
 * Enqueues TokenRefreshWorker to run once a day under a single unique name. Each run waits for a
 * network connection, and runs that ask to retry back off exponentially, starting at 15 minutes.
 */
package ru.ixdaza.mdm.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object TokenRefreshScheduler {

    fun scheduleDailyTokenRefresh(context: Context) {

        val tokenRefreshWork = PeriodicWorkRequestBuilder<TokenRefreshWorker>(1, TimeUnit.DAYS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15,
                TimeUnit.MINUTES
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        // Because of the UPDATE policy, calling this again, including from the worker itself,
        // updates the existing work instead of adding a second copy.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "DailyTokenRefresh",
            ExistingPeriodicWorkPolicy.UPDATE,
            tokenRefreshWork
        )
    }
}
