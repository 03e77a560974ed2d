/*
 * Builds a kiosk home screen in Compose. It finds a notepad app package, shows that app's icon and
 * label as a tappable launcher, and shows this app's version and an IPv4 address in the
 * bottom-right corner. KioskHomeScreen runs the three lookup helpers inside remember, so they run
 * once when the screen first composes. It then passes the found package to AppLauncherIcon, which
 * reads the label and icon from PackageManager and starts the package's launch intent on tap.
 */
package ru.ixdaza.mdm.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.Inet4Address
import java.net.NetworkInterface
import ru.ixdaza.mdm.R

@Composable
fun KioskHomeScreen() {
    val context = LocalContext.current
    // remember has no keys, so an app installed while the screen is shown is not noticed until the
    // screen leaves and re-enters composition.
    val notepadPackage = remember { findNotepadAppPackage(context) }
    val appVersion = remember { getAppVersion(context) }
    val ipAddress = remember { getIpAddress() }

    Box(modifier = Modifier.fillMaxSize()) {
        // Empty space at the top
        Spacer(modifier = Modifier.height(100.dp))

        // App launcher icon, offset from the top
        if (!notepadPackage.isNullOrEmpty()) {
            // Box stacks its children on top of each other, so this padding is what moves the icon
            // 100dp down from the top.
            AppLauncherIcon(
                context = context,
                packageName = notepadPackage,
                modifier = Modifier.padding(top = 100.dp, start = 16.dp, end = 16.dp)
            )
        } else {
            Text(
                text = "No Notepad App Installed",
                color = Color.Red,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // Version & IP at the bottom right
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
        ) {
            Text(
                text = stringResource(R.string.version_label, appVersion),
                color = Color.White,
                fontSize = 24.sp
            )
            Text(
                text = stringResource(R.string.ip_label, ipAddress),
                color = Color.White,
                fontSize = 24.sp
            )
        }
    }
}

/**
 * Both a null versionName and any exception from the lookup produce "Unknown".
 */
fun getAppVersion(context: Context): String {
    return try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName ?: "Unknown"
    } catch (e: Exception) {
        "Unknown"
    }
}

/**
 * Takes every address of every interface, in enumeration order, and returns the first IPv4 one
 * that is not loopback. With several active interfaces, which address is shown depends on that
 * order. Any exception gives "IP not found".
 */
fun getIpAddress(): String {
    return try {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
            ?: "IP not found"
    } catch (e: Exception) {
        "IP not found"
    }
}

/**
 * Checks the listed package names in order and returns the first one that is installed.
 * getPackageInfo throws NameNotFoundException when a package is absent, and that moves the loop to
 * the next name.
 */
fun findNotepadAppPackage(context: Context): String? {
    val pm = context.packageManager
    val commonNotepadPackages = listOf(
        "ru.sampleuser.notepad",
    )
    for (pkg in commonNotepadPackages) {
        try {
            pm.getPackageInfo(pkg, 0)
            return pkg
        } catch (_: PackageManager.NameNotFoundException) {}
    }
    // Fallback: try to find any app with "note" in the name
    val installed = pm.getInstalledApplications(PackageManager.GET_META_DATA)
    // Matches on the lowercased label, so "Notes" and "Keynote" both match, and the first match in
    // the returned list wins. Returns null when no label matches.
    return installed.firstOrNull { appInfo ->
        val appLabel = pm.getApplicationLabel(appInfo).toString().lowercase()
        appLabel.contains("note")
    }?.packageName
}

@Composable
fun AppLauncherIcon(context: Context, packageName: String, modifier: Modifier = Modifier) {
    val pm = context.packageManager
    // A missing package makes appInfo null, which leads to the red "App not found" text below.
    val appInfo = remember { try { pm.getApplicationInfo(packageName, 0) } catch (_: Exception) { null } }
    val appName = appInfo?.let { pm.getApplicationLabel(it).toString() } ?: "App not found"
    val appIcon = appInfo?.let { pm.getApplicationIcon(it) }

    if (appInfo != null) {
        Column(
            modifier = modifier
                .clickable {
                    // The launch intent is looked up at tap time, so an installed package with no
                    // launchable activity shows a toast instead.
                    val intent: Intent? = pm.getLaunchIntentForPackage(packageName)
                    if (intent != null) {
                        context.startActivity(intent)
                    } else {
                        Toast.makeText(context, "App not found", Toast.LENGTH_SHORT).show()
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AndroidView(
                factory = { ctx ->
                    ImageView(ctx).apply {
                        // The factory runs once per view, so the icon set here is not refreshed
                        // when the composable recomposes.
                        setImageDrawable(appIcon)
                    }
                },
                modifier = Modifier.size(88.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = appName,
                color = Color.White,
                fontSize = 16.sp
            )
        }
    } else {
        Text(
            text = appName,
            color = Color.Red
        )
    }
}
