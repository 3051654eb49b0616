package com.mivilin.m3umovie

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        Stub.backend.versionCode = 8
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

/** A log-in from another device, straight to the stand-in. */
fun remoteLogin(phone: String, pw: String, device: String): String = Api.client.newCall(Request.Builder()
    .url(Stub.backend.url + "/api/auth/login")
    .post(JSONObject().put("phone", phone).put("password", pw).put("device_id", device).put("device_name", device).toString()
        .toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits for [cond], moving the main looper's clock on so that delayed main-thread work runs too. */
fun ComposeTestRule.waitFor(timeout: Long = 15_000, cond: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

fun ComposeTestRule.waitText(text: String, timeout: Long = 15_000): SemanticsNodeInteraction {
    waitFor(timeout) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = true))[0]
}

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.click(text: String) = waitText(text).performClick()

/** The activity the app asked to start last, launched as Robolectric does not on its own. */
inline fun <reified A : android.app.Activity> launchStarted(): ActivityScenario<A> = ActivityScenario.launch(
    shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<M3UApp>()).nextStartedActivity
        .also { org.junit.Assert.assertEquals(A::class.java.name, it.component?.className) })
