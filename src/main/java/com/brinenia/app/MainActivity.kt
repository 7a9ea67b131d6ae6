package com.brinenia.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    // Hosts the Compose UI and hands every incoming intent to it.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> runCatching { startDelivery(this@MainActivity) } }

    private val incoming = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hand the launch intent to the UI.
        readIntent(intent)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = navy,
                    secondary = Color(0xFF607C9C),
                    background = canvas,
                    surface = Color.White,
                    onSurface = ink
                )
            ) {
                AccountsScreen(
                    activity = this,
                    incoming = incoming.value,
                    permissions = {
                        if (Build.VERSION.SDK_INT >= 33) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else runCatching { startDelivery(this) }
                    }
                )
            }
        }
        // Start delivery on launch; a failure here is ignored.
        runCatching { startDelivery(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Restart delivery whenever the activity returns to the foreground; a failure here is ignored.
        runCatching { startDelivery(this) }
    }

    private fun readIntent(intent: Intent) {
        incoming.value = Intent(intent)
    }

    // Opens the updates view by feeding an brinenia://updates link through the
    // normal intent path.
    fun showUpdates() {
        readIntent(Intent(Intent.ACTION_VIEW, Uri.parse("brinenia://updates")))
    }
}
