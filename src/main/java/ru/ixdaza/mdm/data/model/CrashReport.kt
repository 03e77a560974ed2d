/*
 * Wraps one crash report as a single string.
 */
package ru.ixdaza.mdm.data.model

data class CrashReport (
    val report: String

)
