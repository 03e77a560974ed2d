/*
 * Two QR kinds; an exhaustive when over them must cover both.
 */
package ru.ixdaza.mdm.screens.enrollment

enum class QrType { SERIAL, IMEI }
