/*
 * Hosts the app's Compose UI: MainActivity reads a channel id or a paywall request from each
 * incoming intent into Compose state, and Root passes both down through the update and auth gates.
 * On first run, Root shows a language picker; after that it shows Shell. Shell owns the bottom
 * navigation, the selected tab and a full-screen paywall. It also holds one play callback that
 * every tab uses to start PlayerActivity. Each request is cleared through its callback once
 * handled, so it does not fire again on recomposition. M3UApp initialises Prefs before anything
 * reads it.
 */
package com.mivilin.m3umovie

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun Root(openPaywall: Boolean, onPaywallShown: () -> Unit, watchChannel: Int, onWatchHandled: () -> Unit) {
    val ctx = LocalContext.current
    var lang by remember { mutableStateOf(Prefs.language()) }        // "" → first-run picker
    var picking by remember { mutableStateOf(lang.isEmpty()) }       // fresh install → pick a language first
    // The country is read once per Root and kept by remember, so later changes to Prefs are not
    // picked up until Root is recreated.
    val cc = remember { Prefs.country(ctx) }
    // The update gate wraps the auth gate, which wraps the app.
    UpdateGate {
      AuthGate {
        when {
            // Picking a language saves it, updates lang and closes the picker; Shell's
            // onChangeLang sets picking back to true to reopen it with the current lang
            // preselected.
            picking -> LanguageScreen(lang, cc) { Prefs.setLanguage(it); lang = it; picking = false }
            else -> Shell(lang, cc, openPaywall, onPaywallShown, watchChannel, onWatchHandled,
                          onChangeLang = { picking = true })
        }
      }
    }
}

// --- Shell: bottom nav + screens --------------------------------------------

@Composable fun Shell(
    lang: String, cc: String,
    openPaywall: Boolean, onPaywallShown: () -> Unit,
    watchChannel: Int, onWatchHandled: () -> Unit, onChangeLang: () -> Unit,
) {
    val ctx = LocalContext.current
    // Only the tab index is saveable and survives configuration changes; openPreset, paywall and
    // chat reset when the activity is recreated.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Set by HomeTab before switching to Explore, then read by ExploreTab; any bottom-nav tap
    // clears it.
    var openPreset by remember { mutableStateOf<String?>(null) }
    var paywall by remember { mutableStateOf(false) }
    // Held here rather than in AssistantTab, so the conversation survives switching tabs.
    val chat = remember { mutableStateListOf<ChatMsg>() }

    // Show the paywall when asked to, then report it as shown.
    LaunchedEffect(openPaywall) { if (openPaywall) { paywall = true; onPaywallShown() } }
    // Keep match alerts in sync with the followed matches.
    LaunchedEffect(Unit) { runCatching { Api.follows() }.onSuccess { MatchAlerts.sync(ctx, it) } }
    // Deep link: play that channel directly.
    LaunchedEffect(watchChannel) {
        // Zero means no request. Clearing to 0 restarts this effect, but the guard makes that run
        // do nothing.
        if (watchChannel > 0) {
            // If the lookup fails or returns nothing, neither the player nor the paywall opens,
            // but the request is still marked handled below.
            runCatching { Api.byIds(listOf(watchChannel)) }.getOrNull()?.firstOrNull()?.let { ch ->
                if (ch.url.isNotEmpty()) PlayerActivity.start(ctx, listOf(ch), 0) else paywall = true
            }
            // This is reached whether or not anything was played, so a bad id is not retried.
            onWatchHandled()
        }
    }

    // With no signed-in user, a is null; the access checks below then compare null to true and
    // lock both features.
    val a = Session.user?.access
    val play: (List<Channel>, Int) -> Unit = { list, i ->
        val ch = list.getOrNull(i)
        if (ch == null || ch.url.isEmpty()) paywall = true
        else {
            // Play only channels with a stream URL; index the current one within that filtered list.
            val playable = list.filter { it.url.isNotEmpty() }
            // For example, the list is [A(url), B(no url), C(url)] and i = 2, so ch is C; playable
            // is [A, C] and the start index is 1. coerceAtLeast turns a missing id (-1) into 0.
            PlayerActivity.start(ctx, playable, playable.indexOfFirst { it.id == ch.id }.coerceAtLeast(0))
        }
    }

    // The paywall replaces the whole scaffold, bottom bar included; dismissing it returns to the
    // same tab because tab is kept separately.
    if (paywall) { PaywallScreen(onDismiss = { paywall = false }); return }

    Scaffold(
        containerColor = C.bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = { NavigationBar(containerColor = C.surface) {
            // A local helper so that all five items share the same colours and the same reset of
            // openPreset.
            @Composable fun item(i: Int, label: String, icon: @Composable () -> Unit) = NavigationBarItem(
                selected = tab == i, onClick = { tab = i; openPreset = null }, icon = icon,
                label = { Text(label, fontSize = 11.sp) },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = C.amber, selectedTextColor = C.amber,
                    indicatorColor = C.amber.copy(alpha = .15f), unselectedIconColor = C.mute, unselectedTextColor = C.mute),
            )
            item(0, "Accueil") { Icon(Icons.Default.Home, null, modifier = Modifier.size(22.dp)) }
            item(1, "Explorer") { Icon(Icons.Default.Public, null, modifier = Modifier.size(22.dp)) }
            item(2, "Assistant") { Icon(Icons.Default.SmartToy, null, modifier = Modifier.size(22.dp)) }
            item(3, "Voir M3U") { Icon(Icons.Default.Tv, null, modifier = Modifier.size(22.dp)) }       // présentateur virtuel
            item(4, "Compte") { Icon(Icons.Default.AccountCircle, null, modifier = Modifier.size(22.dp)) }
        } }
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                // The preset callback sets openPreset before switching to tab 1, so ExploreTab
                // sees it on its first composition.
                0 -> HomeTab(lang, cc, play, { openPreset = it; tab = 1 }, onChangeLang, { paywall = true })
                1 -> ExploreTab(lang, cc, openPreset, play)
                // Free mode unlocks the assistant whatever the assistant flag says; the presenter
                // tab below uses the same rule.
                2 -> if (a?.assistant == true || a?.mode == "free") AssistantTab(lang, cc, chat, play)
                     else LockedFeature("Assistant IA", "Votre formule actuelle ne comprend pas l'assistant, ou votre essai est terminé.", onUpgrade = { paywall = true })
                3 -> if (a?.presenter == true || a?.mode == "free") PresenterTab(lang, cc, play)
                     else LockedFeature("Voir M3U", "Le présentateur virtuel est réservé aux abonnés. Abonnez-vous pour le retrouver.", onUpgrade = { paywall = true })
                else -> AccountTab(lang, onChangeLang = onChangeLang, onUpgrade = { paywall = true })
            }
        }
    }
}

/** Prefs are needed before any screen: by the player, the alarm receiver and a restart alike. */
class M3UApp : Application() {
    override fun onCreate() { super.onCreate(); Prefs.init(this) }
}

/**
 * The intent extras go into Compose state, so a new intent recomposes Root without recreating the
 * UI.
 */
class MainActivity : ComponentActivity() {
    // A match alert's channel to play, and the paywall asked for by the player; cleared once handled.
    private var watchChannel by mutableIntStateOf(0)
    private var openPaywall by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so that the first composition already sees any pending request.
        take(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = C.amber, onPrimary = C.onAmber, background = C.bg,
                surface = C.surface, onSurface = C.text, onBackground = C.text)) {
                Root(openPaywall, { openPaywall = false }, watchChannel, { watchChannel = 0 })
            }
        }
    }

    /**
     * An intent delivered to the running activity is read the same way, and the state change
     * recomposes Root.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); take(intent) }

    private fun take(i: Intent) {
        // Only an intent carrying the extra replaces the pending channel; other intents leave it
        // as it is.
        if (i.hasExtra(MatchAlerts.EXTRA_WATCH)) watchChannel = i.getIntExtra(MatchAlerts.EXTRA_WATCH, 0)
        // This only ever sets the flag; the false default never cancels a pending paywall, which
        // only Root's callback clears.
        if (i.getBooleanExtra(EXTRA_PAYWALL, false)) openPaywall = true
    }

    /**
     * Extra key that take() checks for a boolean paywall request.
     */
    companion object { const val EXTRA_PAYWALL = "open_paywall" }
}
