package com.jalralix.enji

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.bern.runtime.BernCore
import dev.bern.runtime.BernHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MusicService
import java.io.File
import java.time.Duration

/**
 * The start, not a test: hosts MainActivity under Robolectric until stopped, and prints the
 * control channel's address. build/start.sh runs it; surefire leaves it out of the tests. With
 * native graphics (x86_64), a picture of the screen goes to target/screen.png after each verb.
 */
@RunWith(AndroidJUnit4::class)
class EnjiHost {
    @Test
    fun run() {
        System.getProperty("enji.qualifiers")?.let(RuntimeEnvironment::setQualifiers)
        val music = MusicService(System.getProperty("enji.service.port")?.toIntOrNull() ?: 0)
        System.setProperty("enji.service", music.address)
        println("The music service stand-in: ${music.address}")
        val plugins = stubs.PluginStore(System.getProperty("enji.store.port")?.toIntOrNull() ?: 0)
        System.setProperty("enji.store", plugins.address)
        println("The plugin store stand-in: ${plugins.address}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picture = File("target/screen.png")
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            // The picture waits a moment, so the verb's effect has been drawn.
            BernCore.running?.channel?.answered = { Handler(Looper.getMainLooper()).postDelayed({
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }, 500) }
        }
        println("Enji is running. Control channel: ${BernHost.channel}")
        val main = shadowOf(Looper.getMainLooper())
        while (true) {
            main.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
