/*
 * Three nullable text fields; data class equality compares all three.
 */
package ru.ixdaza.mdm.data.model

data class Organization(val name: String?, val address: String?, val phone: String?)
