package com.mivilin.m3umovie

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<M3UApp>()

    /**
     * Throws if the player, its item or its local configuration is null, so call it only once
     * playback has been set up.
     */
    private fun uri(p: PlayerActivity) = p.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test fun playsTheTappedChannelThenNextAndSendsTheWatchTime() {
        val account = signUp()
        launch().use {
            rule.click("Explorer")
            rule.click("Canal Foot Afrique")
        }
        launchStarted<PlayerActivity>().use { sc ->
            sc.onActivity { assertEquals("${Stub.backend.url}/stream/2", uri(it)) }
            rule.waitText("Football : Côte d'Ivoire")
            rule.waitFor { Stub.backend.reports.any { it.getInt("id") == 2 } }
            assertTrue(rule.onAllNodesWithText("indisponible", substring = true).fetchSemanticsNodes().isEmpty())
            // Lets the first channel play for over a second before the switch, because the
            // watch-time check below waits for at least 1 s.
            Thread.sleep(1200)
            rule.click("Suivante")
            sc.onActivity { assertNotEquals("${Stub.backend.url}/stream/2", uri(it)); assertEquals(Queue.items[Queue.index].url, uri(it)) }
            rule.waitFor { account.watched.any { it.channel == 2 && it.seconds >= 1 } }
        }
    }

    @Test fun aGeoBlockedStreamIsReportedAndItsMirrorPlaysInstead() {
        signUp()
        PlayerActivity.start(app, runBlocking { Api.byIds(listOf(3)) }, 0)
        launchStarted<PlayerActivity>().use { sc ->
            rule.waitFor { var u = ""; sc.onActivity { u = uri(it) }; u.endsWith("/stream/2") }
            rule.waitFor { Stub.backend.geoReports.values.any { 3 in it } }
        }
    }

    @Test fun subtitlesAndVoiceOfTheLiveTranslationPlayOverTheChannel() {
        signUp(plan = "traduction")
        Session.user = runBlocking { Api.me() }
        PlayerActivity.start(app, runBlocking { Api.byIds(listOf(2)) }, 0)
        launchStarted<PlayerActivity>().use { sc ->
            rule.click("Traduction")
            rule.click("Sous-titres et voix")
            rule.waitFor { rule.onAllNodesWithText("Ensuite : Le débrief du football africain").fetchSemanticsNodes().isNotEmpty() }
            // While a voice clip plays, the channel's sound is lowered to the chosen level.
            rule.waitFor { var v = 1f; sc.onActivity { v = it.player!!.volume }; v == Prefs.trBg() }
            // Once the short voice tone ends, the volume must return to full.
            rule.waitFor { var v = 0f; sc.onActivity { v = it.player!!.volume }; v == 1f }
        }
    }
}
