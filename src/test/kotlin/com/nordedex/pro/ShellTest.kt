/*
 * Covers the top bar. In the language menu, choosing the current language only closes it, and
 * choosing Estonian relabels the badge and tabs. The DEMO badge opens the locked-feature dialog,
 * which can be dismissed or can start a view intent for a web address.
 */
package com.nordedex.pro

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun languagePickerSwitchesToEstonian() {
        rule.onNodeWithText("EN").performClick()
        // The current language only closes the menu.
        rule.onNodeWithText("English  ✓").performClick()
        rule.onNodeWithText("Eesti").assertDoesNotExist()
        rule.onNodeWithText("EN").performClick()
        rule.onNodeWithText("Русский").assertExists()
        // The badge reading ET confirms the switch before the translated tab titles are checked.
        rule.onNodeWithText("Eesti").performClick()
        rule.waitForText("ET")
        rule.onNodeWithText("Ülevaade").assertExists()
        rule.onNodeWithText("Telemeetria").assertExists()
    }

    @Test
    fun demoBadgeOpensTheLockedFeatureDialog() {
        // The body is built from the same format string with the generic feature name, so the
        // check follows the string resources.
        val body = rule.activity.getString(R.string.demo_locked_body, rule.activity.getString(R.string.demo_feature_generic))
        rule.onNodeWithText("DEMO").performClick()
        rule.onNodeWithText(body).assertExists()
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText(body).assertDoesNotExist()

        rule.onNodeWithText("DEMO").performClick()
        // Get full version must both close the dialog and start a view intent, which is read from
        // the application's shadow.
        rule.onNodeWithText("Get full version").performClick()
        rule.onNodeWithText(body).assertDoesNotExist()
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://vendor.example/#pricing", intent.dataString)
    }
}
