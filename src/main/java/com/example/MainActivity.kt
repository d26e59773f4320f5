/*
 * Starts the Compose UI and passes documents shared or opened with the app to the view model
 * through loadDocumentUri. The URI is taken from the intent at creation and again from each intent
 * delivered to onNewIntent. The view model comes from viewModels(), so it outlives recreation of
 * the activity.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.ui.MainViewModel
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // This runs on every creation, including recreation after rotation, so the same intent's
        // URI can be loaded again.
        handleIncomingIntent(intent)
        
        setContent {
            MyApplicationTheme {
                MainApp(viewModel = viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This replaces the stored intent, so later reads of intent see the newest one rather than
        // the launching one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        
        val action = intent.action
        val type = intent.type
        
        if (Intent.ACTION_SEND == action) {
            // From API 33 the typed getParcelableExtra is used. Older releases need the deprecated
            // call with a safe cast, which gives null for an extra that is not a Uri.
            val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
            }
            
            // Or the URI may be in data
            val fallbackUri = uri ?: intent.data
            
            if (fallbackUri != null) {
                viewModel.loadDocumentUri(fallbackUri)
            }
        } else if (Intent.ACTION_VIEW == action) {
            val data = intent.data
            if (data != null) {
                viewModel.loadDocumentUri(data)
            }
        }
    }
}
