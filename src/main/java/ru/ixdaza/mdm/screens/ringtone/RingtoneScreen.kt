/*
 * Draws a full-screen ringtone notice: a background image with a centered column on top, holding a
 * white message and a wide stop button. Each click on the button is forwarded to the caller's
 * onStop callback. The screen holds no state of its own, so whatever pressing stop does comes from
 * the lambda passed in.
 */
package ru.ixdaza.mdm.screens.ringtone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixdaza.mdm.BackgroundImage
import ru.ixdaza.mdm.R
import ru.ixdaza.mdm.ui.theme.colorPrimary

@Composable
fun RingtoneScreen(onStop: () -> Unit) {
    // BackgroundImage is emitted before the Column as a sibling, so the text and button are drawn
    // over it.
    BackgroundImage()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 32 dp bottom padding separates the message from the button below it.
        Text(
            text = stringResource(R.string.ringtone_is_playing),
            modifier = Modifier.padding(bottom = 32.dp),
            color = Color.White,
            fontSize = 24.sp
        )
        
        // The button fills the width inside the column's 24 dp padding and is 80 dp tall. It shows
        // white text on the app's primary color.
        Button(
            onClick = { onStop() },
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp),
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorPrimary,
                contentColor = Color.White
            )
        ) {
            Text(
                text = stringResource(R.string.stop_the_call),
                color = Color.White,
                fontSize = 18.sp
            )
        }
    }
}
