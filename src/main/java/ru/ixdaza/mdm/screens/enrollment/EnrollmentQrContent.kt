/*
 * Renders a dialog-style panel that shows the device's serial or IMEI as a QR code, with the
 * encoded text underneath. The caller owns both MutableState holders: the chips write qrType and
 * the close icon writes false to showQr, so the caller's composition reacts to both. On each
 * recomposition Content reads qrType, picks the string to encode, and rebuilds the bitmap only
 * when that string changes.
 */
package ru.ixdaza.mdm.screens.enrollment

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.ui.theme.colorPrimary

/**
 * serial and imei are fixed for the life of the instance. Only the two state holders change, and
 * they are shared with whoever created this object.
 */
internal class EnrollmentQrContent(
    private val serial: String,
    private val imei: String?,
    private var qrType: MutableState<QrType>,
    private var showQr: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        var info = serial
        Box(
            contentAlignment = Alignment.TopStart,
            ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.device_qr),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FilterChip(
                        selected = qrType.value == QrType.SERIAL,
                        onClick = { qrType.value = QrType.SERIAL },
                        label = { Text(stringResource(R.string.serial)) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color(0xFFE0E0E0),
                            labelColor = Color.Black,
                            selectedContainerColor = colorPrimary,
                            selectedLabelColor = Color.White,
                        )
                    )
                    // Disabled when imei is null, so the user cannot switch to IMEI then. If
                    // qrType already holds IMEI, the fallback below still applies.
                    FilterChip(
                        selected = qrType.value == QrType.IMEI,
                        onClick = { qrType.value = QrType.IMEI },
                        label = { Text("IMEI") },
                        enabled = imei != null,
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color(0xFFE0E0E0),
                            labelColor = Color.Black,
                            selectedContainerColor = colorPrimary,
                            selectedLabelColor = Color.White,
                        )
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Recomputed from qrType on every recomposition. With IMEI selected and imei null,
                // the localized unavailable text is what gets encoded and shown, not a device
                // number.
                info = when (qrType.value) {
                    QrType.SERIAL -> serial
                    QrType.IMEI -> imei ?: stringResource(R.string.imei_unavailable)
                }
                // Keyed on info, so the bitmap is regenerated only when the chosen string changes.
                // Because remember keeps a single value, switching from SERIAL to IMEI and back
                // regenerates it twice.
                val bitmap = remember(info) { generateQrBitmap(info) }
                // border is applied before padding, so the 2dp frame sits on the 240dp edge and
                // the image draws inside a 232dp area (240 - 2*4).
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "QR",
                    modifier = Modifier
                        .size(240.dp)
                        .border(2.dp, Color.LightGray, RoundedCornerShape(8.dp))
                        .padding(4.dp)
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = info,
                    color = Color.Gray,
                    fontSize = 14.sp
                )
                Spacer(Modifier.height(20.dp))
            }
            // Box stacks this icon over the column's top-right corner. clickable comes after
            // padding, so the tap area is the inner 48dp (64 - 2*8), not the full 64dp.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier
                    .size(64.dp)
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clickable { showQr.value = false },
                tint = Color.Gray
            )
        }
    }
}
