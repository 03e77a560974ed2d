/*
 * Looks up a nullable launch intent and app info by package name; label and icon then come from
 * that info.
 */
package ru.ixdaza.mdm.utils

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable

interface AppLauncher {
    fun getLaunchIntent(packageName: String): Intent?
    fun getAppInfo(packageName: String): ApplicationInfo?
    fun getAppLabel(packageInfo: ApplicationInfo): String
    fun getAppIcon(packageInfo: ApplicationInfo): Drawable
}
