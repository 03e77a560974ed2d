/*
 * Brand colors that Theme.kt maps onto the Material color scheme.
 */
package ru.ixdaza.mdm.ui.theme

import androidx.compose.ui.graphics.Color

val colorPrimary = Color(0xFF1976D2)
val colorPrimaryHover = Color(0xFF64B5F6)
val colorInfo = Color(0xFF43A047)
val colorDanger = Color(0xFFE53935)
