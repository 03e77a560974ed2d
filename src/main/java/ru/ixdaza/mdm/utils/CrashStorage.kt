/*
 * Stores crash reports as text files in a crashes folder under the app's files directory.
 */
package ru.ixdaza.mdm.utils

import android.content.Context
import java.io.File

class CrashStorage(context: Context) {
    private val dir = File(context.filesDir, "crashes")

    init {
        if (!dir.exists()) dir.mkdirs()
    }

    fun saveCrash(report: String) {
        // Names use milliseconds, so two saves in the same millisecond share one file and the
        // later overwrites it.
        val file = File(dir, "${System.currentTimeMillis()}.log")
        file.writeText(report)
    }

    fun getAllCrashes(): List<File> = dir.listFiles()?.toList() ?: emptyList()

    fun deleteCrash(file: File): Boolean = file.delete()
}
