// The app's start under Robolectric, its host here (README: mvn -B test -Pstart). It plays the host's part only:
// attaches the stand-ins from stubs/host, launches the real MainActivity through Pin7App, opens each tab, prints
// the tab's texts and the session log, and saves a screenshot per tab where Robolectric's native graphics load.
package com.nordedex.pro.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.nordedex.pro.MainActivity
import com.nordedex.pro.Screen
import com.nordedex.pro.diagnostics.SessionLog
import com.nordedex.pro.stubs.DownloadsProvider
import com.nordedex.pro.stubs.Elm327Adapter
import com.nordedex.pro.stubs.KlineCable
import com.nordedex.pro.stubs.UploadServer
import com.nordedex.pro.texts
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The path is relative to the working directory.
        val out = File("target/start").apply { mkdirs() }
        UploadServer.start(File(out, "uploads").apply { mkdirs() })
        KlineCable.plugIn(ApplicationProvider.getApplicationContext())
        Elm327Adapter.pair()
        DownloadsProvider.install()
        // Screenshots are taken only under Robolectric's NATIVE graphics mode, which this system
        // property names.
        val screenshots = System.getProperty("robolectric.graphicsMode") == "NATIVE"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(1500)
            for (tab in listOf(Screen.Dashboard, Screen.Dtc, Screen.Telemetry, Screen.Measure3, Screen.Pro, Screen.Terminal)) {
                var title = ""
                // onActivity runs its block before returning, so title holds the tab's label by
                // the time of the click.
                scenario.onActivity { title = it.getString(tab.titleRes) }
                // onFirst takes the first node when the title text shows more than once.
                rule.onAllNodesWithText(title).onFirst().performClick()
                rule.waitForIdle()
                Thread.sleep(1000)
                rule.waitForIdle()
                println("=== $title\n" + rule.texts().joinToString("\n") { "  $it" })
                if (screenshots) scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap is the size of the decor view, so the whole window is drawn.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(out, "${tab.javaClass.simpleName}.png")
                        .outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
        // This is printed after the scenario has closed, so the log covers every tab's visit.
        println("=== Session log\n" + SessionLog.tailSnapshot())
        println(if (screenshots) "Screenshots: ${out.absolutePath}/*.png"
                else "No screenshots: Robolectric's native graphics load on x86_64 only (os.arch ${System.getProperty("os.arch")}).")
        UploadServer.stop()
    }
}
