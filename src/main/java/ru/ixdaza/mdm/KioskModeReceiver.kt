package ru.ixdaza.mdm

import android.app.admin.DeviceAdminReceiver

/**
 * The device-admin component; DevicePolicyManager calls name it as the admin.
 */
class KioskModeReceiver : DeviceAdminReceiver()
