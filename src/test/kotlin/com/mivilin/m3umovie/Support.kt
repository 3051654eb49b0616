package com.mivilin.m3umovie

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** The backend stand-in, started once and set as the app's server before BuildConfig is read. */
object Stub {
    val backend: Backend by lazy { Backend().start().also { System.setProperty("m3u.server", it.url) } }
    private var n = 0
    fun phone() = "6${System.nanoTime() % 100_000_000 + ++n}"
}

/** Starts the stand-in and clears what the app's objects keep between tests. */
class BackendRule : ExternalResource() {
    override fun before() {
        Stub.backend.versionCode = 8; Stub.backend.down = false
        // A heartbeat of the previous test may still be answering; let it land before clearing.
        val end = System.currentTimeMillis() + 5_000
        while (Api.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(50)
        Session.user = null; Session.notice = ""; Session.hidden = emptySet(); Session.token = ""
    }
}

/** Signs up through the app's Api (token stored as the app does) with the language already chosen. */
fun signUp(plan: String = "", phone: String = Stub.phone()): Backend.Account {
    runBlocking { Api.register("Awa Test", phone, "secret1") }
    Prefs.setLanguage("Français")
    return Stub.backend.accounts.first { it.phone == phone }.also { a ->
        if (plan.isNotEmpty()) { a.plan = plan; a.until = System.currentTimeMillis() + 30 * Backend.DAY }
    }
}

/** A log-in (or a sign-up) from another device, straight to the stand-in. */
fun remoteLogin(phone: String, pw: String, device: String, path: String = "login"): String = Api.client.newCall(Request.Builder()
    .url(Stub.backend.url + "/api/auth/" + path)
    .post(JSONObject().put("phone", phone).put("password", pw).put("device_id", device).put("device_name", device).toString()
        .toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits for [cond], moving the main looper's clock on so that delayed main-thread work (the player's) runs too. */
fun ComposeTestRule.waitFor(timeout: Long = 25_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (true) {
        waitForIdle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("still waiting after $timeout ms")
        mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun ComposeTestRule.waitText(text: String, timeout: Long = 25_000): SemanticsNodeInteraction {
    try { waitUntil(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { println(onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)); throw e }
    return onAllNodes(hasText(text, substring = true))[0]
}

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.click(text: String) = waitText(text).performClick()

/** Home's pager keeps animating; an activity closed on it can leave Robolectric's Compose never idle again. */
fun ComposeTestRule.leaveHome() { click("Compte"); waitText("Mon compte") }

/** Clicks the node whose text is exactly [text] (a chip, say, beside cards that mention it). */
fun ComposeTestRule.clickExact(text: String) {
    waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(text))[0].performClick()
}

/** The activity the app asked to start last, launched as Robolectric does not on its own. */
inline fun <reified A : android.app.Activity> launchStarted(): ActivityScenario<A> = ActivityScenario.launch(
    shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<M3UApp>()).nextStartedActivity
        .also { org.junit.Assert.assertEquals(A::class.java.name, it.component?.className) })

fun ComposeTestRule.scrollClick(text: String) = waitText(text).performScrollTo().performClick()

/** What the operator's confirmation would do; the stand-in itself never confirms a payment. */
fun markPaid(p: Backend.Payment) {
    p.state = "confirmed"
    p.account.plan = p.plan
    p.account.until = System.currentTimeMillis() + p.months * 30 * Backend.DAY
}
