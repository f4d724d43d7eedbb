/*
 * Draws a full-screen dark page that names an app as blocked, and turns a Bitmap into the Painter
 * that this page needs. The composable only lays out what it is given. Callers supply the icon and
 * the name, and Java callers wrap the icon with bitmapPainter.
 */
package blockedscreen

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.miriren.tvusage.R

/**
 * The blocked app's icon and name, and that it is blocked.
 */
@Composable
fun BlockedAppScreen(icon: Painter, appName: String) {
    // Centring on both axes stacks the icon, the name and the notice in the middle of the screen.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF121212)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The app name also serves as the icon's content description for accessibility services.
        Image(painter = icon, contentDescription = appName, modifier = Modifier.size(96.dp))
        Text(text = appName, color = Color.White, fontSize = 28.sp)
        // The notice comes from string resources, so it follows the device language, and it is
        // shown in red.
        Text(text = stringResource(R.string.app_is_blocked), color = Color(0xFFE53935), fontSize = 20.sp)
    }
}

/**
 * A Painter of the bitmap, for Java callers: BitmapPainter's own constructors take inline classes,
 * which Java cannot pass.
 */
fun bitmapPainter(bitmap: Bitmap): Painter = BitmapPainter(bitmap.asImageBitmap())
