/*
 * Robolectric tests of the assistant, the presenter and the screens locked behind a subscription.
 * The first two sign up on the "proplus" plan; the trial test expects the locked notice and a path
 * to the paywall. The presenter test fetches the same bulletin through Api to know which segment
 * text to expect next.
 */
package com.mivilin.m3umovie

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Assistant, presenter and the locked features (J8, J9, J10). */
@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun theAssistantAnswersFromTheChannelsAndATapPlaysOne() {
        signUp(plan = "proplus")
        launch().use {
            rule.click("Assistant")
            rule.click("Du foot aujourd'hui")
            rule.waitText("je vous propose")
            rule.onNodeWithText("Canal Foot Afrique").performScrollTo().performClick()
            // A tap in the assistant must start PlayerActivity with a queue of football results
            // positioned on channel 2.
            launchStarted<PlayerActivity>().close()
            assertEquals(2, Queue.items[Queue.index].id)
            assertTrue(Queue.items.all { it.footballScore >= 0 })
        }
    }

    @Test fun thePresenterReadsTheBulletinAndNextShowsTheFollowingSegment() {
        signUp(plan = "proplus")
        val segs = runBlocking { Api.bulletin("Français", Prefs.country(ApplicationProvider.getApplicationContext())) }
        launch().use {
            rule.click("Voir M3U")
            rule.waitText("en ce moment")
            rule.click("⏸")
            // Pausing keeps the segment from advancing on its own, so the one found on screen is
            // the one "⏭" moves past.
            val shown = segs.indexOfFirst { s -> rule.onAllNodesWithText(s.text).fetchSemanticsNodes().isNotEmpty() }
            rule.click("⏭")
            // The modulo wraps, so after the last segment the first is expected.
            rule.waitText(segs[(shown + 1) % segs.size].text)
        }
    }

    @Test fun aTrialLocksThePresenterAndItsButtonOpensThePaywall() {
        signUp()
        launch().use {
            rule.click("Voir M3U")
            rule.waitText("réservé aux abonnés")
            rule.click("Voir les formules")
            rule.waitText("Abonnement")
            rule.waitText("Payer")
        }
    }
}
