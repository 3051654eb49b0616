/*
 * Robolectric tests of Home and Explore and of match alerts. Home must show its sections and open
 * Explore on a category; Explore must search, filter by category and load the next page without
 * repeating channels. The last test follows a match, checks that a failed request schedules no
 * alarm, then fires the scheduled alarm, reads the one notification and opens the player from it.
 */
package com.mivilin.m3umovie

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeExploreTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Read on each use so it always returns the application of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<M3UApp>()

    @Test fun homeShowsTheSectionsAndPlusOpensExploreOnItsCategory() {
        signUp()
        launch().use {
            rule.waitText("Essai gratuit : 7 jours"); rule.waitText("Afrique Infos 24")
            rule.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("matches")
            rule.waitText("Matchs du jour")
            rule.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("cat-Documentaires")
            // Takes the last "Plus →" node found after scrolling to the Documentaires section,
            // expecting one channel there.
            rule.onAllNodesWithText("Plus →").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            rule.waitText("1 chaînes")
            rule.waitText("Doc Planète")
        }
    }

    @Test fun exploreSearchesFiltersAndLoadsTheNextPageWithoutDuplicates() {
        signUp()
        launch().use {
            rule.click("Explorer")
            // The first page shows 20 channels; each of the three searches starts from a fresh
            // launch.
            rule.waitText("20 chaînes")
            rule.onNode(hasSetTextAction()).performTextInput("cinéma")
            rule.waitText("1 chaînes"); rule.waitText("Cinéma Plus")
        }
        launch().use {
            rule.click("Explorer")
            rule.clickExact("Football")
            rule.waitText("4 chaînes")
        }
        launch().use {
            rule.click("Explorer")
            rule.waitText("20 chaînes")
            val grid = rule.onAllNodes(hasScrollToIndexAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            // Scrolling past the first page's items makes the grid load the next page.
            grid.performScrollToIndex(12)
            // Nollywood Max (id 7) comes on the second page; the grid keys by id, so a duplicate would throw.
            rule.waitFor { grid.fetchSemanticsNode().config[SemanticsProperties.IndexForKey](7) >= 0 }
            grid.performScrollToKey(7)
            rule.waitText("Nollywood Max")
        }
    }

    @Test fun aFollowedMatchIsScheduledNotifiedAndItsAlertOpensThePlayer() {
        val account = signUp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().use {
            rule.waitText("Essai gratuit")
            rule.onAllNodes(hasScrollToKeyAction())[0].performScrollToKey("matches")
            rule.click("COUPE DE LA CAF")
            Stub.backend.down = true
            rule.click("Me prévenir")
            rule.waitText("Connexion impossible")
            // A failed follow request must leave no alarm scheduled.
            assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
            Stub.backend.down = false
            rule.click("Me prévenir")
            rule.waitText("Alerte activée")
        }
        assertTrue(102 in account.follows)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        // A kickoff 80 minutes away with an alert 10 minutes before fires about 70 minutes out, so
        // it must be more than 60 minutes from now.
        assertTrue(alarm!!.triggerAtTime > System.currentTimeMillis() + 60 * 60_000)   // 10 min before a kickoff 80 min away
        alarm.operation!!.send()
        // Runs the main-thread work queued by the alarm so the notification is posted before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertTrue(n.extras.getString("android.title")!!.contains("Sénégal"))
        // Opening MainActivity with the notification's saved intent must start PlayerActivity on
        // channel 4.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent).use {
            rule.waitFor { shadowOf(app).peekNextStartedActivity() != null }
            launchStarted<PlayerActivity>().close()
            assertEquals(4, Queue.items[Queue.index].id)
            rule.leaveHome()
        }
    }
}
