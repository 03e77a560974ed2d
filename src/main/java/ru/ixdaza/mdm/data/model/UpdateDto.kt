/*
 * Pairs a package with a version; the backticks are needed because package is a Kotlin keyword.
 */
package ru.ixdaza.mdm.data.model

data class UpdateDto(
    val `package`: String,
    val version: String
)
