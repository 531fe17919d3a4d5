/*
 * Drives the real MainActivity under Robolectric in its Terminal tab. Each hex command is logged
 * with > and its reply with <, bad hex gives an error line, and blank input disables Send. The
 * uploads switch is then checked: turning it off empties DiagnosticUploader's queue, and the off
 * state outlives an activity recreation.
 */
package com.nordedex.pro.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.nordedex.pro.MainActivity
import com.nordedex.pro.diagnostics.DiagnosticUploader
import com.nordedex.pro.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so every line of the log stays on screen.
@Config(qualifiers = "w411dp-h891dp")
class TerminalScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun send(command: String) {
        rule.onNodeWithText("Hex command").performTextReplacement(command)
        rule.onNodeWithText("Send").performClick()
    }

    @Test
    fun sendsHexCommandsAndSwitchesUploads() {
        rule.waitForText("Connected")
        rule.onNodeWithText("Terminal").performClick()
        send("29 01")
        rule.waitForText("> 29 01")
        // Only the reply's first byte is matched, as a substring of the < line.
        rule.waitForText("< E7 ", substring = true)
        send("07")
        rule.waitForText("> 07")
        rule.waitForText("< FC ", substring = true)
        send("ZZ")
        rule.waitForText("Invalid hex input: ZZ")
        rule.onNodeWithText("Hex command").performTextReplacement("  ")
        rule.onNodeWithText("Send").assertIsNotEnabled()

        val ctx = rule.activity
        // A snapshot is queued first, so that switching uploads off has an entry to drop.
        DiagnosticUploader.snapshotToQueue(ctx)
        assertTrue(DiagnosticUploader.queueSize(ctx) > 0)
        rule.onNode(isToggleable()).assertIsOn().performClick()
        assertEquals(0, DiagnosticUploader.queueSize(ctx))
        // After recreation the Terminal tab is reopened and the switch must read off. Turning it
        // back on is then seen by isUploadEnabled on the new activity.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Terminal").performClick()
        rule.onNode(isToggleable()).assertIsOff().performClick().assertIsOn()
        assertTrue(DiagnosticUploader.isUploadEnabled(rule.activity))
    }
}
