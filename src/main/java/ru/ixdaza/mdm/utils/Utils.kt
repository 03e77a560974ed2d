/*
 * Formats the device's current local date and time as a text stamp, building a new formatter on
 * every call.
 */
package ru.ixdaza.mdm.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {
    // Device-local time, formatted as "yyyy-MM-dd HH:mm:ss"
    fun getCurrentDateTime(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }
}
