/*
 * Checks the Dashboard, Telemetry, DTC and Measure 3 tabs against the simulator that MainActivity
 * connects at start. Screen contents are compared with the activity's own engine state, read
 * through engine(). Every test first waits in connected() for the Connected label, so none acts
 * before the simulator session exists.
 */
package com.nordedex.pro

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The four data tabs on the simulator, through the activity's own engine. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun connected() = rule.waitForText("Connected")

    @Test
    fun dashboardShowsMovingSimulatorData() {
        rule.onNodeWithText("Showing simulator data.").assertExists()
        for (card in listOf("Speed", "RPM", "Coolant", "Boost", "Throttle", "Load", "Battery", "Intake")) {
            rule.onAllNodesWithText(card).fetchSemanticsNodes().isNotEmpty().let { assertTrue(card, it) }
        }
        // Cards show a dash until their first sample arrives, so waiting for every dash to go
        // makes the before snapshot hold real values.
        rule.waitUntil(5000) { "—" !in rule.texts() }
        val before = rule.texts()
        // A real sleep followed by waitForIdle lets the simulator tick and the UI recompose.
        // Identical snapshots would mean the data stopped moving.
        Thread.sleep(1200)
        rule.waitForIdle()
        assertNotEquals(before, rule.texts())
    }

    @Test
    fun telemetryRowsFollowTheEngineAndChipsToggle() {
        rule.onNodeWithText("Telemetry").performClick()
        rule.waitForIdle()
        // RPM is read once, while the rows may come from slightly earlier or later ticks, hence
        // the tolerance below. With rpm 2000, every " p/min" row must lie in 500..3500.
        val rpm = rule.activity.engine().telemetry.value.rpm.toInt()
        assertTrue(rule.texts().any { it.endsWith(" p/min") })
        rule.onNodeWithText("010C").assertExists()
        assertTrue(rule.texts().filter { it.endsWith(" p/min") }.all { it.removeSuffix(" p/min").toInt() in rpm - 1500..rpm + 1500 })
        // The RPM chip starts selected; two clicks must turn it off and then on again.
        rule.onNodeWithText("RPM").assertIsSelected().performClick()
        rule.onNodeWithText("RPM").assertIsNotSelected().performClick()
        rule.onNodeWithText("RPM").assertIsSelected()
    }

    @Test
    fun dtcTabReadsFiltersShowsFreezeFrameAndLocksClear() {
        rule.onNodeWithText("DTC").performClick()
        rule.onNodeWithText("Read codes").performClick()
        // The simulator returns three codes, and 16486 is listed before any filter is applied.
        rule.waitForText("Codes: 3")
        rule.onNodeWithText("16486").assertExists()
        // Typing p0300 must leave 16684 and hide 16486. A lone space afterwards brings every code
        // back, so blank-looking input acts as no filter.
        rule.onNode(hasSetTextAction()).performTextReplacement("p0300")
        rule.onNodeWithText("16684").assertExists()
        rule.onNodeWithText("16486").assertDoesNotExist()
        rule.onNodeWithText("Freeze frame").performClick()
        rule.onNodeWithText("Freeze frame – 16684").assertExists()
        rule.onNodeWithText("Close").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        rule.onNodeWithText("16486").assertExists()

        // In the demo, Clear opens the locked-feature dialog with the clear feature's name and
        // leaves all three codes in the engine.
        rule.onNodeWithText("Clear codes").performClick()
        val body = rule.activity.getString(R.string.demo_locked_body, rule.activity.getString(R.string.demo_feature_clear))
        rule.onNodeWithText(body).assertExists()
        assertEquals(3, rule.activity.engine().dtcList.value.size)
    }

    @Test
    fun measure3SendsOnlyThreeValidGroups() {
        rule.onNodeWithText("Measure 3").performClick()
        rule.onNodeWithText(rule.activity.getString(R.string.m3_hint)).assertExists()
        rule.onNodeWithText("Group 002").assertExists()
        val fields = rule.onAllNodes(hasSetTextAction())
        // fields[1] is the second group field. Invalid text x keeps the sent groups at the default
        // 1, 2, 3, and only a valid 7 replaces that slot.
        fields[1].performTextReplacement("x")
        assertEquals(listOf(1, 2, 3), rule.activity.engine().liveGroups.value)
        fields[1].performTextReplacement("7")
        assertEquals(listOf(1, 7, 3), rule.activity.engine().liveGroups.value)
        rule.onNodeWithText("Group 007").assertExists()
    }
}
