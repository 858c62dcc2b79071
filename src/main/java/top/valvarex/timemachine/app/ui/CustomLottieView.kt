package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty

/**
 * 播放 assets 中的 Lottie 动画（assetPath 不含 .json），isPlaying 为 false 时停住；
 * tintColor 给整个动画着色
 */
@Composable
fun CustomLottieView(
    assetPath: String,
    modifier: Modifier = Modifier,
    isPlaying: Boolean = true,
    tintColor: Color? = null
) {
    // The composition stays null until the asset loads, and nothing is drawn until then.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("$assetPath.json"))
    // This is built on every call so the remember calls keep their order. It is applied only when
    // tintColor is set, so the white fallback is never drawn. "**" matches every layer.
    val dynamicProperties = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(LottieProperty.COLOR_FILTER, SimpleColorFilter((tintColor ?: Color.White).toArgb()), "**")
    )
    LottieAnimation(
        composition = composition,
        modifier = modifier,
        isPlaying = isPlaying,
        iterations = LottieConstants.IterateForever,
        dynamicProperties = if (tintColor != null) dynamicProperties else null
    )
}
