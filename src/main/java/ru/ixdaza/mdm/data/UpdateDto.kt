package ru.ixdaza.mdm.data

data class UpdateDto(
    val `package`: String,
    val version: String
)
