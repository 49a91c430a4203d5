/*
 * Starts the app: turns on edge-to-edge drawing and registers notification channels, then shows
 * the themed navigation host. It passes the host an optional route, chosen from the notification
 * type in the launching intent.
 */
package com.lanmetec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lanmetec.app.data.Push
import com.lanmetec.app.navigation.AppNavigation
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.theme.LanmeTecTheme
import com.lanmetec.app.ui.theme.darkSlate900

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Register notification channels.
        Push.createChannels(this)
        setContent {
            // Tapping a push notification launches MainActivity with a "notification_type"
            // extra → send the user straight to the relevant tab.
            val deepLink = remember {
                // An intent with no such extra, or with a type not listed here, yields null, so
                // AppNavigation gets no deep link.
                when (intent?.getStringExtra("notification_type")) {
                    "low_balance", "payment" -> Screen.Credits.route
                    "call_recording" -> Screen.Recordings.route
                    else -> null
                }
            }
            LanmeTecTheme {
                // The full-size Surface paints the darkSlate900 background behind every screen
                // AppNavigation shows.
                Surface(modifier = Modifier.fillMaxSize(), color = darkSlate900) {
                    AppNavigation(deepLinkRoute = deepLink)
                }
            }
        }
    }
}
