/*
 * Kiosk home screen that looks up one note-taking app once and shows it as a tappable icon with
 * its label, or a red message when none is found. findNotepadAppPackage checks a fixed list of
 * package names in order, then falls back to the first installed app whose label contains "note".
 * AppLauncherIcon resolves that package's ApplicationInfo, draws its platform icon through an
 * ImageView, and on tap starts the package's launch intent or shows a toast.
 */
package ru.ixdaza.mdm

import android.content.Context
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun KioskHomeScreen() {
    val context = LocalContext.current
    // Try to find common notepad packages
    val notepadPackage = remember { findNotepadAppPackage(context) }
    Spacer(modifier = Modifier.padding(top = 64.dp))
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Both a null result and an empty string lead to the centered red message.
        if (!notepadPackage.isNullOrEmpty()) {
            AppLauncherIcon(
                context = context,
                packageName = notepadPackage,
                modifier = Modifier.padding(16.dp)
            )
        } else {
            Text(
                text = "No Notepad App Installed",
                color = Color.Red,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

/**
 * Tries a short list of known Notepad package names, then scans installed apps for
 * a label that contains "note" as a fallback.
 */
fun findNotepadAppPackage(context: Context): String? {
    val candidates = listOf(
        "device.apps.notepad",
        "com.simplemobiletools.notes",
        "com.fedorkles.notes",
        "com.google.android.keep"         // Google Keep
    )
    val pm = context.packageManager
    // Candidates are tried in list order, so the first installed one wins even if a later one is
    // also present; a missing package makes getPackageInfo throw NameNotFoundException, which is
    // caught and skipped.
    for (pkg in candidates) {
        try {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, 0)
            return pkg
        } catch (_: PackageManager.NameNotFoundException) {
            // not installed, try next
        }
    }
    // Fallback: heuristic by app label containing "note"
    val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
    // The match is case-insensitive and returns the first hit in the order
    // getInstalledApplications gives, so labels like "Notes" or "Keynote" both qualify; null when
    // nothing matches.
    return installedApps.find { app ->
        val label = pm.getApplicationLabel(app).toString()
        label.lowercase().contains("note")
    }?.packageName
}

@Composable
fun AppLauncherIcon(context: Context, packageName: String, modifier: Modifier = Modifier) {
    val pm = context.packageManager
    // Any lookup exception becomes null, which selects the "App not found" text below; with no
    // keys, a later packageName change keeps the first result.
    val appInfo = remember {
        try {
            pm.getApplicationInfo(packageName, 0)
        } catch (_: Exception) { null }
    }
    if (appInfo != null) {
        val label = pm.getApplicationLabel(appInfo).toString()
        val appIcon = pm.getApplicationIcon(appInfo)
        // The launch intent is fetched at tap time, so an app removed after composition produces
        // the toast instead of a crash.
        val onClick = remember(pm, context, packageName) { {
            val intent = pm.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                context.startActivity(intent)
            } else {
                Toast.makeText(context, "App not found", Toast.LENGTH_SHORT).show()
            }
        } }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = modifier.clickable(onClick = onClick)
        ) {
            // factory runs only when the view is created, so the drawable is set once and not
            // refreshed on recomposition.
            AndroidView(
                factory = { ctx ->
                    val iconView = ImageView(ctx)
                    iconView.setImageDrawable(appIcon)
                    iconView
                },
                modifier = Modifier
                    .size(88.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = label, color = Color.White, fontSize = 16.sp)
        }
    } else {
        Text(text = "App not found", color = Color.Red)
    }
}
