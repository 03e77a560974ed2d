/*
 * Pairs a type_id with its current_state; both are required integers.
 */
package ru.ixdaza.mdm.data.model

data class PermissionState(
    val type_id: Int,
    val current_state: Int
)
