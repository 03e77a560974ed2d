package ru.ixdaza.mdm.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

@SuppressLint("HardwareIds")
fun getDeviceSerialNumber(context: Context): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.getSerial()
        } else {
            @Suppress("DEPRECATION")
            Build.SERIAL
        }
    } catch (e: Exception) {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}

@SuppressLint("HardwareIds", "MissingPermission")
fun getIMEI(context: Context): String? {
    return try {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.imei else null
    } catch (e: Exception) {
        null
    }
}

fun buildQrContent(serial: String, imei: String?): String {
    return buildString {
        append("|sn=").append(serial.trim())
        val cleanImei = imei?.takeIf { it.isNotBlank() }
        if (cleanImei != null) {
            append("|imei=").append(cleanImei)
        }
    }
}
