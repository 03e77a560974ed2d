package ru.ixdaza.mdm

import android.app.Application
import android.content.Intent
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import ru.ixdaza.mdm.receiver.AgentInitializer
import ru.ixdaza.mdm.utils.ActivityTracker
import ru.ixdaza.mdm.utils.DeviceController
import ru.ixdaza.mdm.utils.ExceptionReporter

/**
 * Hilt_AppClass is the Hilt base class. It injects the fields below, and is why the class extends
 * it instead of Application directly.
 */
@HiltAndroidApp(Application::class)
class AppClass : Hilt_AppClass(), Configuration.Provider {
    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var deviceController: DeviceController

    @Inject
    lateinit var exceptionReporter: ExceptionReporter

    // WorkManager builds the Hilt workers through this factory.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        // Hilt injects the fields in super.onCreate, so they are used only after it.
        super.onCreate()
        // This is registered before any activity can start, so ActivityTracker sees every activity
        // of the process.
        registerActivityLifecycleCallbacks(ActivityTracker)

        // The crash is stored and reported first; the previous handler then ends the process as
        // before.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            exceptionReporter.reportException(throwable)
            previousHandler?.uncaughtException(thread, throwable)
        }

        // This runs after the handler above is installed, so crashes from here on are caught too.
        exceptionReporter.sendAllStoredCrashes()
        deviceController.reapplyFullPolicy()
        // An enrolled device resumes its sync whenever the process starts.
        startService(Intent(this, AgentInitializer::class.java))
    }
}
