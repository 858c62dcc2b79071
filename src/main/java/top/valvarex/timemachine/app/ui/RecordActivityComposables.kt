/*
 * Holds the favorites screen as a composable lambda that passes the back callback straight
 * through.
 */
package top.valvarex.timemachine.app.ui

import androidx.compose.runtime.Composable

object RecordActivityComposables {
    
    val favoritesScreen: @Composable (onBack: () -> Unit) -> Unit = @Composable { onBack ->
        FavoritesActivity(onBackClick = onBack)
    }
}
