package com.mivilin.m3umovie

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsFirstScreen() {
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Bienvenue", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Bienvenue sur M3U MOVIE").assertExists()
    }
}
