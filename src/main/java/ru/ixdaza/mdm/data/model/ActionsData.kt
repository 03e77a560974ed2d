/*
 * Holds one action: a numeric type plus optional metadata and name.
 */
package ru.ixdaza.mdm.data.model

data class ActionsData(
    val type_id: Int,
    val meta_data: String?,
    val name: String?
)
