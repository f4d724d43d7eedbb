/*
 * Lays out a full-screen column with everything centred: the icon, the name, a heading and the
 * remaining time, with a button below them only in the early-end case. The remaining time is read
 * from LiveData as Compose state, so each value the caller posts recomposes only what reads it.
 * The other values are plain parameters, so changing them needs the caller to recompose.
 */
package screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LiveData
import `in`.miriren.tvusage.R

/**
 * A watch break in progress: the app's icon and name, the time left as it changes, and a button
 * that ends the break, only when it may end early.
 */
@Composable
fun WatchBreakAlertScreen(icon: Painter, appName: String, remainingTime: LiveData<String>, canEndEarly: Boolean, onEnd: () -> Unit) {
    // This holds null while the LiveData has no value yet, and the countdown text then shows an
    // empty string.
    val remaining by remainingTime.observeAsState()
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF121212)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The app name also serves as the image's accessibility description.
        Image(painter = icon, contentDescription = appName, modifier = Modifier.size(96.dp))
        Text(text = appName, color = Color.White, fontSize = 28.sp)
        Text(text = stringResource(R.string.watch_break_in_progress), color = Color.White, fontSize = 20.sp)
        Text(text = remaining.orEmpty(), color = Color.White, fontSize = 40.sp)
        // With canEndEarly false the screen has no button, so onEnd is never called from here.
        if (canEndEarly) {
            Button(onClick = onEnd) { Text(text = stringResource(R.string.end_break)) }
        }
    }
}
