/*
 * A permission entry with integer id, type and value, a metadata string and an optional name.
 */
package ru.ixdaza.mdm.data

data class Permissions(
    val id: Int,
    val type_id: Int,
    val value: Int,
    val meta_data: String,
    val name: String?
)
