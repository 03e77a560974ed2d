/*
 * Describes one SIM subscription: carrier and display names, slot, ICCID, subscription id and
 * country code.
 */
package ru.ixdaza.mdm.data

data class GSMData(
    val carrier_name: String,
    val display_name: String,
    val sim_slot: Int,
    val sim_iccid: String,
    val subscription_id: String,
    val country_iso: String
)
