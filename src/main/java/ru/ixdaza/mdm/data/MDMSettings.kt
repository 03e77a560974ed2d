/*
 * Ties a setting's option id to an integer state and metadata text, which cannot be null.
 */
package ru.ixdaza.mdm.data

data class MDMSettings(
    val id: Int,
    val option_id: Int,
    val option_state: Int,
    val meta_data: String,
)
