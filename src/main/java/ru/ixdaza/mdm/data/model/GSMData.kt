/*
 * Describes one SIM entry: carrier, display name, slot, ICCID, subscription ID and country ISO
 * code.
 */
package ru.ixdaza.mdm.data.model

data class GSMData (
    val carrier_name: String,
    val display_name: String,
    val sim_slot: Int,
    val sim_iccid: String,
    val subscription_id: String,
    val country_iso: String,
)
