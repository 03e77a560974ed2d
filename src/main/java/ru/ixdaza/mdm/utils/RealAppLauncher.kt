/*
 * Adapts PackageManager to AppLauncher. A package name is first resolved to its ApplicationInfo,
 * which then supplies the label and icon; the launch intent is looked up by package name.
 */
package ru.ixdaza.mdm.utils

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

/**
 * Real implementation of AppLauncher using PackageManager
 */
class RealAppLauncher(
    private val pm: PackageManager
) : AppLauncher {
    
    override fun getAppInfo(packageName: String): ApplicationInfo? {
        return try {
            // Flags 0 asks for no extra metadata; a package that is not installed throws, and the
            // catch turns that into null.
            pm.getApplicationInfo(packageName, 0)
        } catch (e: Exception) {
            null
        }
    }
    
    override fun getAppLabel(packageInfo: ApplicationInfo): String {
        return pm.getApplicationLabel(packageInfo).toString()
    }
    
    override fun getAppIcon(packageInfo: ApplicationInfo): Drawable {
        return pm.getApplicationIcon(packageInfo)
    }
    
    override fun getLaunchIntent(packageName: String): Intent? {
        // Null when the package has no launcher activity.
        return pm.getLaunchIntentForPackage(packageName)
    }
}
