/*
 * Robolectric UI tests of the account screen and the paywall against the backend held up by
 * BackendRule. Each test signs up, launches the main screen and drives it by visible French
 * labels, waiting on text to appear. The account tests cover trial and device counts, removing a
 * device, changing the password and the learned viewing profile with its erase. The payment tests
 * check that a confirmation code is refused until the backend marks the payment paid, then read
 * the plan from Session.
 */
package com.mivilin.m3umovie

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account (J11) and the paywall with its Mobile Money payment (J12). */
@RunWith(RobolectricTestRunner::class)
class AccountPaywallTest {
    /**
     * Order 0 makes the backend rule wrap the compose rule, so the server is up before any
     * activity starts and torn down after.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun accountShowsTheUserTheTrialAndTheDevicesAndRemovesOne() {
        val phone = Stub.phone()
        signUp(phone = phone)
        // A second log-in from another device brings the account to 2 of 2 devices before the app
        // opens.
        remoteLogin(phone, "secret1", "tablette")
        launch().use {
            rule.click("Compte")
            rule.waitText("Awa Test"); rule.waitText("Essai gratuit : 7 jours restants")
            rule.waitText("Appareils : 2 / 2")
            rule.scrollClick("Retirer")
            rule.waitText("Appareils : 1 / 2")
            rule.scrollClick("Se déconnecter")
            rule.waitText("Connectez-vous")
        }
    }

    @Test fun passwordChangeRefusesAWrongOldPasswordAndTheNewOneLogsIn() {
        val phone = Stub.phone()
        signUp(phone = phone)
        launch().use {
            rule.click("Compte")
            rule.scrollClick("Changer le mot de passe")
            rule.field("Ancien mot de passe").performTextInput("mauvais")
            rule.field("Nouveau mot de passe").performTextInput("nouveau1")
            rule.click("Enregistrer")
            // A wrong old password must leave the form open with the server's error; after the
            // correct one, the form closing is taken as success.
            rule.waitText("Ancien mot de passe incorrect")
            rule.field("Ancien mot de passe").performTextClearance()
            rule.field("Ancien mot de passe").performTextInput("secret1")
            rule.click("Enregistrer")
            rule.waitFor { rule.onAllNodesWithText("Enregistrer").fetchSemanticsNodes().isEmpty() }
        }
        // Proves the change reached the server by logging in with the new password from outside
        // the app.
        assertTrue(remoteLogin(phone, "nouveau1", "tablette").contains("token"))
    }

    @Test fun theProfileReflectsWatchEventsAndEraseEmptiesIt() {
        signUp()
        // 600 s plus 300 s is 900 s, the "about 15 minutes" expected; the expected 66 % matches
        // 600 of those 900 seconds, rounded down.
        runBlocking { flushWatch(2, 600); flushWatch(11, 300) }
        launch().use {
            rule.click("Compte")
            rule.scrollClick("Ce que l'appli a appris")
            rule.waitText("Vous avez regardé environ 15 minutes"); rule.waitText("Football 66 %")
            rule.click("OK")
            // With the backend down the erase must fail and the profile must still be there
            // afterwards.
            Stub.backend.down = true
            rule.scrollClick("Effacer")
            rule.waitText("Impossible d'effacer")
            rule.click("OK")
            Stub.backend.down = false
            rule.scrollClick("Ce que l'appli a appris")
            rule.waitText("Vous avez regardé environ 15 minutes")
            rule.click("OK")
            rule.scrollClick("Effacer")
            rule.waitText("Vos habitudes ont été effacées")
            rule.click("OK")
            rule.scrollClick("Ce que l'appli a appris")
            rule.waitText("Rien pour l'instant")
        }
    }

    private fun choosePlanAndPay() {
        rule.click("Essai gratuit")
        rule.click("Traduction")
        // Two presses on "+" must bring the total to 3000 F before paying.
        rule.onNodeWithText("+").performClick(); rule.onNodeWithText("+").performClick()
        rule.waitText("Total : 3000 F")
        rule.field("Prénom").performTextInput("Awa")
        rule.field("Nom").performTextInput("Diallo")
        rule.scrollClick("Payer")
        rule.waitText("Paiement de 3000 F")
    }

    @Test fun aRefusedCodeKeepsThePlan() {
        signUp()
        launch().use {
            choosePlanAndPay()
            rule.field("Code de confirmation").performTextInput("1234")
            rule.click("Valider")
            rule.waitText("Paiement refusé")
            // Without the payment marked paid the code is refused and the access mode stays
            // "trial".
            assertEquals("trial", Session.user!!.access.mode)
        }
    }

    @Test fun aPaymentMarkedPaidUnlocksThePlan() {
        signUp()
        launch().use {
            rule.click("Voir M3U"); rule.click("Voir les formules")
            rule.click("Pro+")
            rule.scrollClick("Payer")
            rule.waitText("Paiement de 1500 F")
            // Marks the payment the app just created as paid, so the following code validates and
            // the plan switches to "proplus".
            markPaid(Stub.backend.payments.last())
            rule.field("Code de confirmation").performTextInput("1234")
            rule.click("Valider")
            rule.waitText("en ce moment")
            assertEquals("proplus", Session.user!!.access.plan)
        }
    }
}
