/*
 * Drives the Pro tab end to end on the simulator. The test picks the simulated device, opens a
 * KWP2000 session at a typed module address, reads memory, saves the dump and opens the downloads
 * folder. Each step waits on visible text or engine state instead of sleeping. The saved file is
 * checked on disk through the downloads stub.
 */
package com.nordedex.pro

import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.nordedex.pro.stubs.DownloadsProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickerKwp2000MemoryDumpSaveAndOpenFolder() {
        // Installed before anything else so the later save writes into DownloadsProvider.dir,
        // where the test reads it back.
        DownloadsProvider.install()
        rule.waitForText("Connected")
        rule.onNodeWithText("Pro").performClick()
        rule.onNodeWithText("Choose device").performClick()
        rule.onNodeWithText("Simulator").performClick()
        rule.waitForText("Simulator connected")

        // The address field starts at 01, so replacing that text with 17 sends the session to
        // module 17.
        rule.onNode(hasSetTextAction() and hasText("01")).performTextReplacement("17")
        rule.onNodeWithText("Connect KWP2000").performClick()
        // Waits on the engine's kwp2000 flag itself rather than on a label; the long timeout
        // covers the session handshake.
        rule.waitUntil(15_000) { rule.activity.engine().connectionStatus.value.kwp2000 }
        rule.waitUntil(5000) { runCatching { rule.onNodeWithText("Read memory").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Read memory").performScrollTo().performClick()
        // The expected first dump row: a six-digit offset, sixteen hex bytes, then the same bytes
        // as a printable-character column.
        val line = "000000  38 44 30 39 32 30 39 30 30 20 20 20 42 35 2D 4B 8D0920900   B5-K"
        rule.waitForText(line)

        rule.waitUntil(5000) { runCatching { rule.onNodeWithText("Save data").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Save data").performScrollTo().performClick()
        rule.waitUntil(5000) { rule.texts().any { it.startsWith("Saved: ") } }
        // The status text carries the path after "Saved: ". Only its file name is kept and looked
        // up in the stub's directory.
        val path = rule.texts().first { it.startsWith("Saved: ") }.removePrefix("Saved: ")
        assertTrue(path, line in File(DownloadsProvider.dir, path.substringAfterLast('/')).readText())

        rule.onNodeWithText("Open folder").performScrollTo().performClick()
        // Open folder must start a view intent on the Downloads collection, which Robolectric
        // records on the activity's shadow.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, intent.data)
    }
}
