/*
 * Shows a modal alert over a dimmed full-screen scrim while visible is true, fading in and out.
 * The caller owns visible: tapping the scrim, tapping the button and the timer only call
 * onDismiss, so the alert stays up until the caller sets visible to false. The card and the button
 * are stacked in one bottom-centred box. Colors follow the system dark theme, apart from the fixed
 * accent.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay

@Composable
fun AnalysisProcessingAlertView(
    visible: Boolean,
    onDismiss: () -> Unit
) {
    // The accent fills the button, tints its shadow and draws the card border.
    val accentColor = Color(0xFFFEAE4F)
    // This reads the system setting during composition, so the card and text colors update when
    // the theme changes.
    val isDarkTheme = isSystemInDarkTheme()
    val cardBackground = if (isDarkTheme) Color(0xFF2C2C2C) else Color.White
    val textColor = if (isDarkTheme) Color(0xFFF0F0F0) else Color.Black
    // Dismisses the alert on its own three seconds after it is shown
    LaunchedEffect(key1 = visible, block = {
        if (visible) {
            // The effect is keyed on visible, so setting visible to false cancels this delay.
            // onDismiss then fires only if the alert is still shown after 3000 ms.
            delay(3000)
            onDismiss()
        }
    })

    // A zIndex of 3000 draws the alert above any sibling with a lower zIndex in the same parent.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = Modifier.zIndex(3000f),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The scrim fills the parent at 40% black. Any tap outside the button dismisses the alert,
        // with no ripple because indication is null.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(
                onClick = {
                    onDismiss()
                },
                interactionSource = remember {
                    // The source is remembered so the same instance survives recomposition.
                    MutableInteractionSource()
                },
                indication = null
            ), contentAlignment = Alignment.Center) {

            // The button sits half over the bottom edge of the card
            Box(
                modifier = Modifier
                    .padding(bottom = 22.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The 22 dp bottom padding is half the 44 dp button height, which sets the
                // overlap. Shadow, background and border come before the inner padding, so they
                // span the whole 280 dp card, including its 40 dp top and bottom padding.
                Column(
                    modifier = Modifier
                        .padding(bottom = 22.dp)
                        .width(280.dp)
                        .shadow(
                            20.dp,
                            RoundedCornerShape(20.dp),
                            spotColor = Color.Black.copy(alpha = 0.15f)
                        )
                        .background(
                            cardBackground,
                            RoundedCornerShape(20.dp)
                        )
                        .border(
                            2.dp,
                            accentColor,
                            RoundedCornerShape(20.dp)
                        )
                        .padding(top = 40.dp, bottom = 40.dp)
                        .clickable(enabled = false) {
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The two lines share size and weight and are spaced 8 dp apart.
                    Text(
                        text = "努力分析中...",
                        fontSize = 18.sp,
                        color = textColor,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = "完成后通知您",
                        fontSize = 18.sp,
                        color = textColor,
                        fontWeight = FontWeight.Medium
                    )
                }
                // A corner radius of 22 dp is half the 44 dp height, which gives the button round
                // ends. Clipping before clickable keeps the ripple inside that shape.
                Box(
                    modifier = Modifier
                        .width(140.dp)
                        .height(44.dp)
                        .shadow(
                            8.dp,
                            RoundedCornerShape(22.dp),
                            spotColor = accentColor.copy(
                                alpha = 0.3f
                            )
                        )
                        .background(accentColor, RoundedCornerShape(22.dp))
                        .clip(RoundedCornerShape(22.dp))
                        .clickable {
                            // There is no separate confirm callback, so confirming is handled the
                            // same as any other dismissal.
                            onDismiss()
                        }, contentAlignment = Alignment.Center
                ) {
                    Text(
                        "确认",
                        fontSize = 16.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
