package ru.ixdaza.mdm.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ru.ixdaza.mdm.MainActivity

/**
 * Keeps the app's living activities in creation order; AppClass registers it. Only the main thread
 * touches the lists.
 */
object ActivityTracker : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()
    /**
     * Kept apart from activities, so an activity that is created but stopped is never reported as
     * current.
     */
    private val started = mutableListOf<Activity>()

    /**
     * The most recently started activity that has not been stopped, or null when none is visible.
     */
    fun getCurrentActivity(): Activity? = started.lastOrNull()

    fun finishAllExceptMain() {
        // filter iterates over a copy. Entries leave the list later, in onActivityDestroyed.
        activities.filter { it !is MainActivity }.forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // The activity is removed first, so a restarted activity moves to the end without being
        // listed twice.
        started.remove(activity)
        started.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        started.remove(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
        started.remove(activity)
    }
}
