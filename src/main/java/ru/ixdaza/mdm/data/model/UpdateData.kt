/*
 * Holds a name, package, version, minimum OS, size and URL, all as strings.
 */
package ru.ixdaza.mdm.data.model

data class UpdateData(
    val name: String,
    val `package`: String,
    val version: String,
    val min_os: String,
    val size: String,
    val url: String
)
