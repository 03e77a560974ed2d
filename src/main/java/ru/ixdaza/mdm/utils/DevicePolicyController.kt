/*
 * Wraps DevicePolicyManager calls, issued as the KioskModeReceiver admin, that switch device
 * features, user restrictions and app visibility, and that enter or leave a locked-down mode. That
 * mode is made of a lock task whitelist, a disabled keyguard and status bar, and a persistent
 * preferred HOME activity. Leaving the mode undoes it in this order: shrink the whitelist, restore
 * the status bar from the stored preference, re-enable the keyguard, clear the pinned HOME, pin a
 * system launcher and start HOME. Block and unblock swap BlockActivity in as HOME and back, read
 * kiosk state and approved apps from ISharedPreferenceHelper, and report outcomes through
 * CommandExecutor.commandResult.
 */
package ru.ixdaza.mdm.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import android.util.Log
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity
import ru.ixdaza.mdm.data.BasicLog
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.screens.BlockActivity

/**
 * A single instance is shared through Hilt. commandExecutorLazy is only resolved on its first
 * get(), which happens only when a command result is reported or kioskPackage is read.
 */
@Singleton
class DevicePolicyController @Inject constructor(
    @ApplicationContext context: Context,
    private val sharedPref: ISharedPreferenceHelper,
    private val commandExecutorLazy: Lazy<CommandExecutor>
) {

    /**
     * Holds the application context, so this singleton never keeps a caller's Activity alive; the
     * Context arguments taken by some methods are used only inside those calls.
     */
    private val appContext: Context = context.applicationContext
    private val dpm: DevicePolicyManager =
        appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Every policy call passes this admin component. The calls succeed only while this app holds
     * the admin or owner role that the specific DevicePolicyManager method requires.
     */
    private val admin: ComponentName =
        ComponentName(appContext, KioskModeReceiver::class.java)


    /**
     * Only writes a debug log line; it changes no policy.
     */
    fun applyPolicy() {
        Log.d("DevicePolicyController", "applyPolicy called")
    }

    /**
     * Unlike hideApp, showApp and the kiosk methods, this method and the two toggles below call
     * the manager without an isDeviceOwner check.
     */
    fun setStatusBarDisabled(disabled: Boolean) {
        dpm.setStatusBarDisabled(admin, disabled)
    }

    fun setCameraDisabled(disabled: Boolean) {
        dpm.setCameraDisabled(admin, disabled)
    }

    fun setScreenCaptureDisabled(disabled: Boolean) {
        dpm.setScreenCaptureDisabled(admin, disabled)
    }

    /**
     * Returns true only when the manager call completes without throwing.
     */
    fun setAlwaysOnVpn(enable: Boolean): Boolean {
        // Найти установленные приложения с VpnService
        val vpnApps = findInstalledVpnApps(appContext)
        // When no installed package exposes a VpnService, this returns false in both modes and
        // leaves the current setting untouched.
        if (vpnApps.isEmpty()) return false
        // Turning the feature on picks the first package the query returned. Turning it off passes
        // null with lockdown false, which clears the always-on package.
        val vpnApp = if (enable) vpnApps.first() else null
        try {
            dpm.setAlwaysOnVpnPackage(admin, vpnApp, enable)
            return true
        } catch (e: Exception) {
            // Any exception from the manager, for example when the chosen package cannot be set,
            // becomes false instead of propagating.
            return false
        }
    }

    /**
     * Collects the package name of every service that answers the VpnService action. A package
     * with two such services appears twice, and the list keeps the query's order.
     */
    private fun findInstalledVpnApps(context: Context): List<String> {
        val pm = context.packageManager
        val vpnApps = mutableListOf<String>()
        val intent = Intent("android.net.VpnService")
        val resolveInfos =
            pm.queryIntentServices(intent, PackageManager.GET_META_DATA)
        for (info in resolveInfos) {
            // Entries without serviceInfo are skipped.
            val packageName = info.serviceInfo?.packageName
            if (packageName != null) {
                vpnApps.add(packageName)
            }
        }
        return vpnApps
    }

    /**
     * allow works as a three-way code: 0 or 1 clears every restriction in the list, 2 adds them
     * all, and any other value does nothing.
     */
    fun setUserRestrictions(allow: Int) {
        val restrictions = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_NETWORK_RESET,
            UserManager.DISALLOW_REMOVE_USER,
            UserManager.DISALLOW_MODIFY_ACCOUNTS,
            UserManager.DISALLOW_DEBUGGING_FEATURES,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FUN,
        ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later two more restrictions are appended, so the list holds 10 entries
            // there and 8 on older releases; allow = 2 on API 28 adds all 10.
            listOf(
                UserManager.DISALLOW_USER_SWITCH,
                UserManager.DISALLOW_CONFIG_DATE_TIME
            )
        } else {
            listOf()
        }
        when (allow) {
            0, 1 -> restrictions.forEach { dpm.clearUserRestriction(admin, it) }
            2 -> restrictions.forEach { dpm.addUserRestriction(admin, it) }
        }
    }

    /**
     * Uses the same allow code as setUserRestrictions, but for one restriction key passed in by
     * the caller.
     */
    fun setRestriction(restriction: String, allow: Int) {
        when (allow) {
            0, 1 -> dpm.clearUserRestriction(admin, restriction)
            2 -> dpm.addUserRestriction(admin, restriction)
        }
    }

    fun setLocationEnabled(enabled: Boolean) {
        // Below API 30 the call is skipped silently and location stays as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setLocationEnabled(admin, enabled)
        }
    }

    fun isDeviceOwner(): Boolean {
        return dpm.isDeviceOwnerApp(appContext.packageName)
    }

    /**
     * Does nothing when the app is not device owner; showApp follows the same rule.
     */
    fun hideApp(packageName: String) {
        if (isDeviceOwner())
            dpm.setApplicationHidden(admin, packageName, true)
    }

    fun showApp(packageName: String) {
        if (isDeviceOwner())
            dpm.setApplicationHidden(admin, packageName, false)
    }

    fun enableKioskMode(approvedApps: List<String>) {
        if (!isDeviceOwner()) return
        // A set is used so that packages repeated in approvedApps or among the fixed names
        // collapse to one entry. Example: ["a", "a", "ru.c17.dcu"] becomes {a, ru.c17.dcu,
        // ru.ixdaza.tkiosk, own package}.
        val packagesToWhitelist = approvedApps.toMutableSet()
        packagesToWhitelist.add("ru.c17.dcu")
        packagesToWhitelist.add("ru.ixdaza.tkiosk")
        packagesToWhitelist.add(appContext.packageName)
        // setLockTaskPackages replaces the whole whitelist rather than adding to it, so any
        // package not in this set is dropped.
        dpm.setLockTaskPackages(
            admin,
            packagesToWhitelist.toTypedArray()
        )
        dpm.setKeyguardDisabled(admin, true)
        dpm.setStatusBarDisabled(admin, true)
        // --- Set as persistent preferred launcher (HOME) ---
        val filter = IntentFilter(Intent.ACTION_MAIN)
        filter.addCategory(Intent.CATEGORY_HOME)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // Try to resolve the launcher activity from tkiosk
        val launcherIntent = Intent(Intent.ACTION_MAIN)
        launcherIntent.addCategory(Intent.CATEGORY_HOME)
        launcherIntent.addCategory(Intent.CATEGORY_DEFAULT)
        launcherIntent.setPackage("ru.ixdaza.tkiosk")
        // First looks for a HOME + DEFAULT activity inside the target package, which is what the
        // HOME filter below will point at.
        val resolveInfo = appContext.packageManager.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY)
        var tkioskLauncherComponent: ComponentName? = null
        val resolvedActivity = resolveInfo?.activityInfo
        if (resolveInfo != null && resolvedActivity != null) {
            tkioskLauncherComponent = ComponentName(resolvedActivity.packageName, resolvedActivity.name)
        }
        // As a fallback it uses the package's normal launch intent component. That component is
        // pinned as HOME even if it declares no HOME category.
        if (tkioskLauncherComponent == null) {
            val launcherIntentPkg = appContext.packageManager.getLaunchIntentForPackage("ru.ixdaza.tkiosk")
            tkioskLauncherComponent = launcherIntentPkg?.component
        }
        // When neither lookup finds a component, only the whitelist, keyguard and status bar have
        // changed, and the previous HOME stays in effect.
        if (tkioskLauncherComponent != null) {
            // Earlier pins owned by the target package and by this app are cleared before the new
            // pin is added, so the new entry does not compete with them.
            dpm.clearPackagePersistentPreferredActivities(admin, "ru.ixdaza.tkiosk")
            dpm.clearPackagePersistentPreferredActivities(admin, appContext.packageName)
            val currentLauncherIntent = Intent(Intent.ACTION_MAIN)
            currentLauncherIntent.addCategory(Intent.CATEGORY_HOME)
            // Resolves whichever package currently answers HOME, so any pin it holds can be
            // cleared too. The target package itself is skipped because it was cleared just above.
            val currentLauncherInfo = appContext.packageManager.resolveActivity(currentLauncherIntent, PackageManager.MATCH_DEFAULT_ONLY)
            val currentLauncherPkg = currentLauncherInfo?.activityInfo?.packageName
            if (currentLauncherPkg != null && currentLauncherPkg != "ru.ixdaza.tkiosk") {
                dpm.clearPackagePersistentPreferredActivities(admin, currentLauncherPkg)
            }
            // The filter matches MAIN with HOME and DEFAULT, so pressing Home opens this component
            // without a chooser.
            dpm.addPersistentPreferredActivity(admin, filter, tkioskLauncherComponent)
        }
    }

    /**
     * Same sequence as enableKioskMode, but the whitelist is exactly approvedApps. Neither this
     * app nor any fixed package is added, so an empty list leaves no package allowed in lock task.
     */
    fun enableKioskModeForDcu(approvedApps: List<String>) {
        if (!isDeviceOwner()) return
        dpm.setLockTaskPackages(
            admin,
            approvedApps.toTypedArray()
        )
        dpm.setKeyguardDisabled(admin, true)
        dpm.setStatusBarDisabled(admin, true)
        // --- Set as persistent preferred launcher (HOME) ---
        val filter = IntentFilter(Intent.ACTION_MAIN)
        filter.addCategory(Intent.CATEGORY_HOME)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // Try to resolve the launcher activity from dcu
        val launcherIntent = Intent(Intent.ACTION_MAIN)
        launcherIntent.addCategory(Intent.CATEGORY_HOME)
        launcherIntent.addCategory(Intent.CATEGORY_DEFAULT)
        launcherIntent.setPackage("ru.c17.dcu")
        // Resolution is the same two-step search as enableKioskMode: a HOME activity in the
        // package first, then its launch intent component.
        val resolveInfo = appContext.packageManager.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY)
        var dcuLauncherComponent: ComponentName? = null
        val resolvedActivity = resolveInfo?.activityInfo
        if (resolveInfo != null && resolvedActivity != null) {
            dcuLauncherComponent = ComponentName(resolvedActivity.packageName, resolvedActivity.name)
        }
        if (dcuLauncherComponent == null) {
            val launcherIntentPkg = appContext.packageManager.getLaunchIntentForPackage("ru.c17.dcu")
            dcuLauncherComponent = launcherIntentPkg?.component
        }
        // With no component found, no HOME pin is changed.
        if (dcuLauncherComponent != null) {
            dpm.clearPackagePersistentPreferredActivities(admin, "ru.c17.dcu")
            dpm.clearPackagePersistentPreferredActivities(admin, appContext.packageName)
            val currentLauncherIntent = Intent(Intent.ACTION_MAIN)
            currentLauncherIntent.addCategory(Intent.CATEGORY_HOME)
            val currentLauncherInfo = appContext.packageManager.resolveActivity(currentLauncherIntent, PackageManager.MATCH_DEFAULT_ONLY)
            val currentLauncherPkg = currentLauncherInfo?.activityInfo?.packageName
            if (currentLauncherPkg != null && currentLauncherPkg != "ru.c17.dcu") {
                dpm.clearPackagePersistentPreferredActivities(admin, currentLauncherPkg)
            }
            dpm.addPersistentPreferredActivity(admin, filter, dcuLauncherComponent)
        }
    }

    /**
     * The checks run in order. "SWIPE" is returned only when isDeviceSecure is false and
     * isKeyguardSecure is true.
     */
    fun getCurrentLockType(context: Context): String {
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return when {
            keyguardManager.isDeviceSecure -> "PIN/PATTERN/PASSWORD"
            keyguardManager.isKeyguardSecure -> "SWIPE"
            else -> "NONE"
        }
    }

    /**
     * Both parameters are optional. A result is reported only when both are non-null, so a call
     * without them just changes state and logs any failure.
     */
    fun disableKioskModeForDcu(metaData: String? = null, commandId: Int? = null) {
        if (!isDeviceOwner()) return
        // The stored kiosk flag is written to false before any policy call. If a later step
        // throws, the flag stays false while parts of the mode may still be in place.
        try {
            // Сохраняем состояние в SharedPreferences
            sharedPref.saveKioskMode(false)

            // Останавливаем и очищаем kiosk mode
            val activityManager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // The whitelist is emptied only while a lock task is running. If no lock task is
            // active, the stored package list is left as it is.
            if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                dpm.setLockTaskPackages(admin, emptyArray())
            }

            // Восстанавливаем состояние StatusBar
            dpm.setStatusBarDisabled(admin, sharedPref.isStatusBarDisabled)

            // Включаем экран блокировки обратно
            dpm.setKeyguardDisabled(admin, false)

            // Очищаем привилегированный HOME
            dpm.clearPackagePersistentPreferredActivities(admin, "ru.c17.dcu")

            // Устанавливаем стандартный launcher
            getSystemLauncher()?.let { systemLauncher ->
                val filter = IntentFilter(Intent.ACTION_MAIN)
                filter.addCategory(Intent.CATEGORY_HOME)
                filter.addCategory(Intent.CATEGORY_DEFAULT)
                // getSystemLauncher may return null, for example when every HOME activity belongs
                // to the excluded package. In that case no pin is added and the system picks HOME
                // itself.
                dpm.addPersistentPreferredActivity(admin, filter, systemLauncher)
            }

            // Принудительно переключаемся на HOME
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // NEW_TASK is required because the application context has no activity task to start
            // into.
            appContext.startActivity(homeIntent)


            // Success is reported with code 0x1AB and status 0. The catch below reports 0x1AC with
            // status 2. These numbers are passed through unchanged.
            if (metaData != null && commandId != null) {
                commandExecutorLazy.get().commandResult(
                    0x1AB,
                    0,
                    metaData,
                    commandId
                )
            }

        } catch (e: Exception) {
            // Any failure above, including the start of the HOME activity, ends up here, so steps
            // after the failing one are skipped.
            Log.e("Kiosk", "Failed to disable Dcu kiosk: ${e.message}", e)

            // Отправляем ошибку
            if (metaData != null && commandId != null) {
                commandExecutorLazy.get().commandResult(
                    0x1AC,
                    2,
                    metaData,
                    commandId
                )
            }
        }
    }

    /**
     * Unlike the variant for the other package, this neither updates the stored kiosk flag nor
     * reports a result, and exceptions reach the caller.
     */
    fun disableKioskMode() {
        if (!isDeviceOwner()) return
        val activityManager =
            appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Reset lock task packages to the base set if lock task mode is active
        if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            // Instead of emptying the whitelist, it resets it to the two base packages. Those stay
            // allowed to enter lock task mode afterwards.
            dpm.setLockTaskPackages(admin, getBaseLockTaskPackages())
        }

        //restore original status bar state
        dpm.setStatusBarDisabled(admin, sharedPref.isStatusBarDisabled)

        // Разрешаем экран блокировки
        dpm.setKeyguardDisabled(admin, false)

        // Очищаем persistent preferred activity
        dpm.clearPackagePersistentPreferredActivities(admin, "ru.ixdaza.tkiosk")

        // Восстанавливаем стандартный launcher
        getSystemLauncher()?.let { systemLauncher ->
            val filter = IntentFilter(Intent.ACTION_MAIN)
            filter.addCategory(Intent.CATEGORY_HOME)
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            // Pins the launcher picked by getSystemLauncher as HOME after the kiosk pin has been
            // cleared.
            dpm.addPersistentPreferredActivity(admin, filter, systemLauncher)
        }

        // Принудительно переключаемся на HOME
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Starting HOME right away takes the user off whatever activity was in front.
        appContext.startActivity(homeIntent)
    }

    /**
     * These two packages are what disableKioskMode leaves on the whitelist while a lock task is
     * running.
     */
    private fun getBaseLockTaskPackages(): Array<String> {
        return arrayOf("ru.c17.dcu", appContext.packageName)
    }

    /**
     * Finds a HOME activity to restore, preferring apps flagged as system apps. Returns null when
     * no candidate is left.
     */
    private fun getSystemLauncher(): ComponentName? {
        val packageManager = appContext.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN)
        launcherIntent.addCategory(Intent.CATEGORY_HOME)

        // Flags 0 means the query returns every activity that handles MAIN/HOME, not only the
        // default one.
        val availableLaunchers = packageManager.queryIntentActivities(launcherIntent, 0)

        // Приоритет: первый системный launcher (кроме tkiosk), если нет - первый найденный
        return availableLaunchers
            .filter { it.activityInfo.packageName != "ru.ixdaza.tkiosk" }
            .let { filtered ->
                // Сортируем: сначала stock launchers, потом остальные
                filtered.maxByOrNull {
                    // Scores 1 for apps with FLAG_SYSTEM and 0 for the rest. maxByOrNull keeps the
                    // first element with the highest score. Example: [third-party A, system B,
                    // system C] gives B. Without any system app it gives the first candidate.
                    if (it.activityInfo.applicationInfo.flags and
                        android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
                    ) 1 else 0
                }
            }?.let {
                // Builds the component from the chosen activity's package and class name, which is
                // what addPersistentPreferredActivity needs.
                ComponentName(it.activityInfo.packageName, it.activityInfo.name)
            }
    }

    /**
     * Перезагрузка устройства (только для Device Owner)
     */
    fun rebootDevice() {
        // Non-owners return silently, without logging or reporting.
        if (!isDeviceOwner()) return
        dpm.reboot(admin)
    }

    /**
     * Полная блокировка с переходом на BlockActivity
     */
    fun lockDeviceToBlockScreen(context: Context, metaData: String, commandId: Int) {
        // Only failures are reported from here. A successful lock sends no result, and the command
        // id is handed to BlockActivity through the intent extras.
        try {
            // 1. Включаем BlockActivity как HOME
            val blockActivityComponent = ComponentName(context, BlockActivity::class.java)

            // BlockActivity is enabled before it is pinned and started, so that it can be resolved
            // and launched. DONT_KILL_APP keeps this process running through the change.
            context.packageManager.setComponentEnabledSetting(
                blockActivityComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            val filter = IntentFilter(Intent.ACTION_MAIN)
            filter.addCategory(Intent.CATEGORY_HOME)
            filter.addCategory(Intent.CATEGORY_DEFAULT)

            dpm.addPersistentPreferredActivity(admin, filter, blockActivityComponent)

            // 2. Выходим из kiosk mode (если активен)
            if (sharedPref.isKioskEnabled) {
                try {
                    // Kiosk teardown has its own try block, so an error here is only logged and
                    // the switch to BlockActivity still happens.
                    val activityManager =
                        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Finishes every task this app owns, so none of its kiosk screens stay in
                    // recents or in the back stack.
                    activityManager.appTasks?.forEach { it.finishAndRemoveTask() }
                    dpm.setLockTaskPackages(admin, emptyArray())
                    dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
                    // Also clears HOME pins owned by the kiosk package that CommandExecutor names.
                    dpm.clearPackagePersistentPreferredActivities(admin, commandExecutorLazy.get().kioskPackage)
                } catch (e: Exception) {
                    Log.e("DevicePolicyController", "Error clearing kiosk state: ${e.message}", e)
                }
            }

            // 3. Переходим на BlockActivity
            val blockIntent = Intent(context, BlockActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK starts BlockActivity as the only activity in a
                // fresh task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra("metaData", metaData)
                putExtra("command", commandId)
            }
            context.startActivity(blockIntent)

        } catch (e: Exception) {
            Log.e("DevicePolicyController", "Failed to lock device: ${e.message}", e)
            // Reports BasicLog.blockError with status 2, passing the metaData and command id back
            // unchanged.
            commandExecutorLazy.get().commandResult(BasicLog.blockError, 2, metaData, commandId)
        }
    }

    /**
     * Must run from a live Activity, because it may stop that activity's lock task, start the next
     * screen and finish it.
     */
    fun unblockDevice(activity: Activity, metaData: String, commandId: Int) {
        try {
            // Disabling BlockActivity first means it can no longer resolve as HOME or be launched
            // again until lockDeviceToBlockScreen enables it.
            val blockActivityComponent = ComponentName(activity, BlockActivity::class.java)

            // Отключаем BlockActivity и возвращаем оригинальный launcher
            activity.packageManager.setComponentEnabledSetting(
                blockActivityComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )

            if (sharedPref.isKioskEnabled) {
                // Kiosk mode включен
                // Восстанавливаем whitelist пакетов
                val packages = sharedPref.approvedApps.toMutableList()
                // A list with contains checks keeps this app and the kiosk package from being
                // added twice when they are already among the stored approved apps.
                if (!packages.contains(activity.packageName)) packages.add(activity.packageName)
                val kioskPkg = commandExecutorLazy.get().kioskPackage
                if (!packages.contains(kioskPkg)) packages.add(kioskPkg)

                // Restores the whitelist before the kiosk app is started, so the relaunched app
                // may enter lock task mode again.
                dpm.setLockTaskPackages(admin, packages.toTypedArray())

                // Получаем launcher intent и сразу запускаем его
                val launcherIntent = activity.packageManager.getLaunchIntentForPackage(kioskPkg)

                // The skip_password extra and the flags are set directly on launcherIntent, so the
                // startActivity call below uses that same intent.
                val targetComponent: ComponentName? = launcherIntent?.run {
                    putExtra("skip_password", true)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    component
                }

                // When the kiosk package has no launch intent, nothing in this block runs. The
                // activity is not finished, yet success is still reported below.
                targetComponent?.let { component ->
                    val filter = IntentFilter(Intent.ACTION_MAIN)
                    filter.addCategory(Intent.CATEGORY_HOME)
                    filter.addCategory(Intent.CATEGORY_DEFAULT)

                    // Drops this app's own HOME pin, the one lockDeviceToBlockScreen created for
                    // BlockActivity, before the kiosk app is pinned.
                    dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)

                    dpm.addPersistentPreferredActivity(admin, filter, component)

                    dpm.setKeyguardDisabled(admin, true)
                    dpm.setStatusBarDisabled(admin, true)

                    // Starts the kiosk app and closes the calling activity so that it does not
                    // stay behind it.
                    activity.startActivity(launcherIntent)
                    activity.finish()
                }
            } else {
                // Kiosk mode выключен
                try {
                    // Any exception from stopLockTask is ignored, so the remaining cleanup always
                    // runs.
                    activity.stopLockTask()
                } catch (e: Exception) {
                    // ignore
                }
                // Without kiosk mode, the HOME pin and the whitelist are cleared fully, and the
                // status bar goes back to its stored preference.
                dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)
                dpm.setLockTaskPackages(admin, emptyArray())
                dpm.setStatusBarDisabled(admin, sharedPref.isStatusBarDisabled)

                // Запускаем MainActivity
                val mainIntent = Intent(activity, MainActivity::class.java)
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(mainIntent)
            }

            // Reported once either branch completes without throwing, with status 0. Any exception
            // leads to BasicLog.unblockError with status 2 instead.
            commandExecutorLazy.get().commandResult(BasicLog.unblockSuccess, 0, metaData, commandId)

        } catch (e: Exception) {
            commandExecutorLazy.get().commandResult(BasicLog.unblockError, 2, metaData, commandId)
        }

    }

    /**
     * The callback is invoked exactly once with the outcome. Callers must not assume it runs on
     * the main thread.
     */
    fun clearAppData(packageName: String, callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A new single-thread executor is created on each call, runs the result callback and
            // is then shut down.
            val executor = Executors.newSingleThreadExecutor()
            // The system delivers the result on this executor's thread, so the callback runs
            // there. Shutting down afterwards stops the thread once the callback has returned.
            dpm.clearApplicationUserData(admin, packageName, executor) { pkg, succeeded ->
                callback(succeeded)
                executor.shutdown()
            }
        } else {
            // Below API 28 the callback runs immediately on the calling thread with false.
            callback(false)
        }
    }

    /**
     * Проверяет, работает ли приложение в kiosk mode.
     *
     * API 26+: приложение является Device Owner и входит в список lock task пакетов.
     * API < 26: приложение является Device Owner и ему разрешён lock task.
     *
     * @return true если приложение в kiosk mode, false в противном случае
     */
    fun isKioskMode(): Boolean {
        // Checks only whether this package is on the configured whitelist. It does not check
        // whether a lock task is actually running at the moment.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Проверяем через API 26+ способ
            if (isDeviceOwner()) {
                // Для Device Owner приложений проверяем список lock task пакетов
                dpm.getLockTaskPackages(admin).contains(appContext.packageName)
            } else {
                false
            }
        } else {
            // Для API < 26
            isDeviceOwner() && dpm.isLockTaskPermitted(appContext.packageName)
        }
    }
}
