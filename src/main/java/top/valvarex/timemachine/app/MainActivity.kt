package top.valvarex.timemachine.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import top.valvarex.timemachine.app.util.ShareManager
import top.valvarex.timemachine.app.util.TokenManager
import app.compose.ComposableSingletons
import app.compose.ThemeResourceIds

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window and first views are built with it.
        setTheme(ThemeResourceIds.appTheme)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ShareManager.registerApi(this)
        val tokenManager = TokenManager.getInstance(this)
        // The token check runs in lifecycleScope, so it stops if the activity is destroyed and
        // does not hold up setContent.
        lifecycleScope.launch {
            tokenManager.checkTokenOnLaunch()
        }
        setContent(content = ComposableSingletons.getLambda2())
    }
}
