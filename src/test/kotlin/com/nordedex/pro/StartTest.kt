/*
 * Smoke test: the app boots through its Pin7App application class, and MainActivity shows all six
 * tab titles.
 */
package com.nordedex.pro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun activityComesUpThroughPin7AppWithSixTabs() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is Pin7App)
        // A title may appear more than once. onAllNodes only checks that it exists, whereas onNode
        // would fail on duplicates.
        for (title in listOf("Dashboard", "DTC", "Telemetry", "Measure 3", "Pro", "Terminal")) {
            assertTrue(title, rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty())
        }
    }
}
