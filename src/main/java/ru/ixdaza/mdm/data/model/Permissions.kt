/*
 * One permission entry; only name and profile_id may be null.
 */
package ru.ixdaza.mdm.data.model

data class Permissions(
    val id: Int,
    val type_id: Int,
    val value: Int,
    val meta_data: String,
    val name: String?,
    val profile_id: Int?
)
