/*
 * Holds one settings entry; only profile_id may be null, the rest are required.
 */
package ru.ixdaza.mdm.data.model

data class MDMSettings(
    val id: Int,
    val option_id: Int,
    val option_state: Int,
    val meta_data: String,
    val profile_id: Int?
)
