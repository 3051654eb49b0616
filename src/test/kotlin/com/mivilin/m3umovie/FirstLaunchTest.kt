/*
 * Robolectric tests of the first-run path: the welcome screen, the one-time language choice, the
 * update prompt with APK verification, log-in errors with sign-up, and eviction when the account
 * exceeds its device limit. Each test launches MainActivity fresh against the backend rule and
 * waits on visible French text.
 */
package com.mivilin.m3umovie

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun startsOnTheWelcomeScreen() {
        launch().use { rule.waitText("Connectez-vous"); rule.waitText("Téléphone") }
    }

    @Test fun languageIsPickedOnceAndKept() {
        // Clearing the stored language forces the language question on this launch.
        signUp(); Prefs.setLanguage("")
        launch().use {
            rule.waitText("Dans quelle langue")
            rule.click("Anglais")
            rule.click("Voir les chaînes")
            rule.waitText("Que regarder aujourd'hui")
            rule.leaveHome()
        }
        assertEquals("Anglais", Prefs.language())
        // The second launch must skip the question, since the choice was stored.
        launch().use {
            rule.waitText("Que regarder aujourd'hui")
            assertTrue(rule.onAllNodesWithText("Dans quelle langue", substring = true).fetchSemanticsNodes().isEmpty())
            rule.leaveHome()
        }
    }

    @Test fun newerVersionShowsTheUpdateAndRefusesACorruptDownload() {
        Stub.backend.versionCode = 9
        val good = Stub.backend.apk
        // Flips the first byte of a copy so the download no longer matches; the finally block puts
        // the good file back even if an assertion fails.
        Stub.backend.apk = good.copyOf().also { it[0] = 1 }
        try {
            launch().use {
                rule.waitText("Mise à jour disponible")
                rule.click("Mettre à jour")
                rule.waitText("corrompu")
                Stub.backend.apk = good
                rule.click("Réessayer")
                // Retrying with the good file must end in an install intent: ACTION_VIEW with the
                // APK MIME type.
                rule.waitUntil(15_000) { shadowOf(ApplicationProvider.getApplicationContext<M3UApp>()).peekNextStartedActivity() != null }
                val install = shadowOf(ApplicationProvider.getApplicationContext<M3UApp>()).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
            }
        } finally { Stub.backend.apk = good }
    }

    @Test fun aWrongPasswordShowsTheServerErrorAndSignUpReachesTheApp() {
        val known = Stub.phone()
        // Registers the number from outside the app, so the log-in that follows fails on the
        // password alone.
        remoteLogin(known, "motdepasse", "tablette", path = "register")
        launch().use {
            rule.waitText("Connectez-vous")
            rule.field("Téléphone").performTextInput(known)
            rule.field("Mot de passe").performTextInput("faux")
            rule.click("Se connecter")
            rule.waitText("Numéro ou mot de passe incorrect")
            rule.click("Inscription")
            rule.field("Nom").performTextInput("Kofi")
            rule.field("Téléphone").performTextClearance()
            rule.field("Téléphone").performTextInput(Stub.phone())
            rule.click("Créer mon compte")
            rule.waitText("Dans quelle langue")
        }
    }

    @Test fun loginsBeyondTheDeviceLimitSendTheOldestDeviceBackToWelcome() {
        val phone = Stub.phone()
        val account = signUp(phone = phone)
        launch().use { sc ->
            rule.waitText("Que regarder aujourd'hui")
            // Each log-in past the limit replaces the device seen least recently; the app may still
            // be talking to the server, so log in until it is the one replaced.
            var n = 0
            // At most six log-ins, alternating two device names, until this device no longer
            // appears among the account's devices.
            while (account.devices.any { it.deviceId == Prefs.deviceId } && n < 6) remoteLogin(phone, "secret1", "appareil ${n++ % 2}")
            // Cycling the activity through CREATED back to RESUMED is what the test relies on for
            // the app to show the eviction notice and return to log-in.
            sc.moveToState(Lifecycle.State.CREATED)
            sc.moveToState(Lifecycle.State.RESUMED)
            rule.waitText("ouvert sur un autre appareil")
            rule.waitText("Connectez-vous")
        }
    }
}
