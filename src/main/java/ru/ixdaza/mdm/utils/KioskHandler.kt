/*
 * Caches this app's admin component and the device policy manager, then reports whether this
 * package is the device owner, giving false when any step throws.
 */
package ru.ixdaza.mdm.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import ru.ixdaza.mdm.KioskModeReceiver

object KioskHandler {
    private var mDevicePolicyManager: DevicePolicyManager? = null
    private var mAdminComponentName: ComponentName? = null
    fun initialize(context:Context):Boolean{
        try {
            mAdminComponentName = ComponentName(context, KioskModeReceiver::class.java)
            mDevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                    as DevicePolicyManager
            return mDevicePolicyManager!!.isDeviceOwnerApp(context.packageName)
        }catch (error:Exception){}
        return false
    }
}
