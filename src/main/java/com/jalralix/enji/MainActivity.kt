/*
 * Hosts the app in one activity. It starts the runtime with its language list and single main
 * window kind, registers file and clipboard support against the activity, records keyboard state,
 * then sets the Compose content. Later configuration changes, new intents and every key event are
 * passed on to the runtime.
 */
package com.jalralix.enji

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dev.bern.runtime.BernClipboard
import dev.bern.runtime.BernFiles
import dev.bern.runtime.BernHost
import dev.bern.runtime.BernLayouts
import dev.bern.runtime.BernShortcuts
import dev.bern.runtime.BernWindowKind

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        BernHost.start(
            context = applicationContext,
            fingerprint = -2812377035174821622L,
            languages = listOf("zh-Hans", "en"),
            defaultLanguage = "zh-Hans",
            kinds = listOf(BernWindowKind("main", "app.0.1.title", false)),
            primary = "main",
            apply = BernEngine::bernApply,
        )
        // Runs after start and before setContent, so App is first composed with files, clipboard,
        // keyboard state and layouts already set.
        BernFiles.register(this)
        BernClipboard.register(this)
        BernHost.readKeyboard(resources.configuration)
        BernHost.layouts = BernLayouts(700.0, 1024.0, 1440.0)
        setContent { App() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        BernHost.readKeyboard(newConfig)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        BernFiles.opened(intent)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Record the key, then let shortcuts handle it first; on TV, arrow keys go to the framework first.
        BernShortcuts.pressed(event)
        val composeEvent = androidx.compose.ui.input.key.KeyEvent(event)
        // On TV, arrow keys go to the framework first so focus movement takes priority, and
        // shortcuts see them only when the framework returns false. Each path short-circuits, so
        // an event consumed by the first handler never reaches the second.
        if (BernHost.television && BernShortcuts.isArrow(event)) {
            return super.dispatchKeyEvent(event) || BernShortcuts.handle(composeEvent)
        }
        return BernShortcuts.handle(composeEvent) || super.dispatchKeyEvent(event)
    }
}
