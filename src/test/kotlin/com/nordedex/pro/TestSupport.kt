/*
 * Holds shared helpers for the Compose UI tests: reflective access to MainActivity's private
 * diagnosticsEngine field, a flat list of every on-screen text, and a polling wait on that list.
 * texts reads the unmerged tree, so text inside merged buttons or cards is listed separately.
 */
package com.nordedex.pro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.nordedex.pro.diagnostics.DiagnosticsEngine

/** The engine MainActivity built for itself. */
fun MainActivity.engine(): DiagnosticsEngine =
    MainActivity::class.java.getDeclaredField("diagnosticsEngine").apply { isAccessible = true }.get(this) as DiagnosticsEngine

/** Every text on screen, in tree order. */
fun SemanticsNodeInteractionsProvider.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Matches exactly by default; with substring true, any text containing it counts. waitUntil throws
 * once timeoutMs, 10 s by default, passes.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { texts().any { if (substring) text in it else it == text } }
