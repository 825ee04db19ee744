/*
 * Starts the app: enables edge-to-edge drawing, shows RootScreen as Compose content, then posts ad
 * initialization to the decor view's queue.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dev.sydenix.opencodex.core.ads.AdMobManager

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            RootScreen()
        }

        // Defer AdMob init until the decor view has been laid out
        val appContext = applicationContext
        // Passes the application context, not the activity, so the queued work keeps no reference
        // to this activity.
        window.decorView.post { AdMobManager.initialize(appContext) }
    }
}
