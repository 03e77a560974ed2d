/*
 * Holds one application's record; backticks let the keyword package name a field.
 */
package ru.ixdaza.mdm.data.model

data class Apps(
    val name: String,
    val `package`: String,
    val version: String?,
    val version_code: Long,
    val sdk: String?,
    val state: Int,
    val is_system: Int,
    val installed_at: String?,
    val laststart_at: String?,
    val lastcheck_at: String?,
)
