/*
 * Draws a top bar whose color also fills the area behind the status bar, then lays out a 44dp row.
 * The row has an optional back slot at the start, an optional action slot at the end and a
 * centered title; slots left null add nothing. Callers can swap the plain bold title text for
 * their own composable.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CommonNavigationBar(
    title: String,
    modifier: Modifier = Modifier,
    backButton: (@Composable () -> Unit)? = null,
    actionButton: (@Composable () -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
    backgroundColor: Color = Color(0xFFFEAE4F),
    titleColor: Color = Color.White
) {
    // Order matters: background comes before statusBarsPadding so the color also fills the inset,
    // and height comes after it so 44dp is the content height; with a 24dp status bar the bar is
    // 68dp tall in total.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .statusBarsPadding()
            .height(44.dp)
            .padding(horizontal = 16.dp)
    ) {
        backButton?.let {
            Box(modifier = Modifier.align(Alignment.CenterStart)) {
                it.invoke()
            }
        }

        // Custom title content replaces the plain title text when given
        Box(modifier = Modifier.align(Alignment.Center)) {
            titleContent?.let {
                it.invoke()
            } ?: run {
                Text(
                    text = title,
                    color = titleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        actionButton?.let {
            Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                it.invoke()
            }
        }
    }
}
