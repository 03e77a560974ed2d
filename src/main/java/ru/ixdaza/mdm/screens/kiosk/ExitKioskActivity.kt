package ru.ixdaza.mdm.screens.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import ru.ixdaza.mdm.KioskModeReceiver
import ru.ixdaza.mdm.MainActivity

/**
 * Leaves kiosk mode: ends lock task, restores keyguard and status bar and clears this package's
 * persistent preferred activities when device owner, then returns to MainActivity.
 */
class ExitKioskActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(this, KioskModeReceiver::class.java)

        // stopLockTask throws IllegalStateException when lock task is not active or not permitted;
        // the catch lets the restore steps below still run.
        try {
            // Пытаемся остановить закрепление корректно
            stopLockTask()
        } catch (e: IllegalStateException) {
            Log.w("KioskMode", "Lock task not active or not permitted")
        }

        // Возвращаем умолчальное состояние устройства
        // These policy calls need device owner, as in the kiosk setup.
        if (dpm.isDeviceOwnerApp(packageName)) {
            dpm.setKeyguardDisabled(adminComponent, false)
            dpm.setStatusBarDisabled(adminComponent, false)

            // Clears the persistent preferred activities this admin set for this package, such as
            // a kiosk home screen.
            dpm.clearPackagePersistentPreferredActivities(adminComponent, packageName)
        }

        // Возвращаемся в основное приложение
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes activities above an existing MainActivity instead of stacking a new
        // one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }
}
