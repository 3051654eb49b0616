/*
 * Shows upcoming fixtures as a horizontal row of cards and, when a card is tapped, a dialog
 * listing that fixture's channels with a follow toggle. MatchesRow holds the shared state: the
 * selected match, which decides whether the dialog is shown, and the list of followed ids, which
 * both the cards and the dialog read. The dialog's toggle calls Api.followMatch first and only on
 * success updates the local list through onFollowChange, then calls MatchAlerts.setFollow and may
 * ask for the notification permission. Picking a channel closes the dialog and passes the whole
 * channel list and the row's index to onPlay.
 */
package com.mivilin.m3umovie

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** Horizontal row of upcoming fixtures. Tap a card → dialog: channel(s) confirmed for broadcast + "alert me". */
@Composable
fun MatchesRow(title: String, subtitle: String, matches: List<MatchItem>, onPlay: (List<Channel>, Int) -> Unit) {
    // While this is null no dialog is shown; tapping a card sets it, and the dialog's close path
    // sets it back to null.
    var selected by remember { mutableStateOf<MatchItem?>(null) }
    // Keyed on `matches`, so a new list rebuilds the ids from each item's `followed` flag and
    // drops toggles made since. As a state list, adding or removing an id recomposes the cards and
    // the dialog that test membership.
    val followed = remember(matches) {
        mutableStateListOf<Int>().apply { addAll(matches.filter { it.followed }.map { it.id }) }
    }
    Column {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(title, color = C.text, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // An empty subtitle adds no line at all rather than an empty Text.
            if (subtitle.isNotEmpty()) Text(subtitle, color = C.mute, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by id, so ids must be unique within `matches`, because a lazy list
            // does not accept duplicate keys.
            items(matches, key = { it.id }) { m ->
                MatchCard(m, followed = m.id in followed) { selected = m }
            }
        }
    }
    // `followed` is re-read on each recomposition, so the dialog's button label flips as soon as
    // onFollowChange changes the list.
    selected?.let { m ->
        MatchDialog(m, followed = m.id in followed, onClose = { selected = null }, onPlay = onPlay,
            onFollowChange = { on -> if (on) followed.add(m.id) else followed.remove(m.id) })
    }
}

/**
 * Clip comes before background and clickable so the fill and the touch ripple follow the rounded
 * corners. Padding comes after clickable, so the whole card, padding included, takes taps.
 */
@Composable
private fun MatchCard(m: MatchItem, followed: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(272.dp).clip(RoundedCornerShape(18.dp)).background(C.surface)
            .clickable(onClick = onClick).padding(14.dp),
    ) {
        Text(
            m.league.uppercase(), color = C.amber, fontSize = 10.sp, fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TeamBadge(m.home, m.homeLogo, Modifier.weight(1f))
            Column(Modifier.padding(horizontal = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // A live match shows the live badge in place of the kickoff time.
                if (m.live) LiveBadge()
                else Text(fmtTime(m.kickoff), color = C.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
            TeamBadge(m.away, m.awayLogo, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        // The `confirmed` flag, not the size of the channel list, picks the line. At most two
        // names are shown: with channels A, B and C it reads "A · B".
        if (m.confirmed) {
            Text(
                "📺 " + m.channels.take(2).joinToString(" · ") { it.name },
                color = C.ok, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        } else {
            Text("Chaîne pas encore confirmée", color = C.mute, fontSize = 12.sp)
        }
        // Uses the parent's follow state, not `m.followed`, so the card reflects toggles made in
        // the dialog.
        if (followed) Text("🔔 Vous serez prévenu", color = C.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Draws a 42dp circle with the logo, or with the first two letters of the name in upper case when
 * the logo string is empty ("Lyon" gives "LY"; a one-letter name shows as is).
 */
@Composable
private fun TeamBadge(name: String, logo: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(42.dp).clip(CircleShape).background(C.surface2),
            contentAlignment = Alignment.Center,
        ) {
            if (logo.isNotEmpty()) AsyncImage(logo, name, Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
            else Text(name.take(2).uppercase(), color = C.mute, fontWeight = FontWeight.Black, fontSize = 13.sp)
        }
        // Long team names wrap to two lines and are then cut with an ellipsis.
        Text(name, color = C.text, fontSize = 12.sp, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
    }
}

/**
 * Holds no follow state of its own; `followed` comes from MatchesRow and changes only through
 * onFollowChange.
 */
@Composable
private fun MatchDialog(
    m: MatchItem,
    followed: Boolean,
    onClose: () -> Unit,
    onPlay: (List<Channel>, Int) -> Unit,
    onFollowChange: (Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Status text kept only while the dialog is composed, so it starts empty each time the dialog
    // opens.
    var msg by remember { mutableStateOf("") }
    // The permission result callback is empty, so a refusal does not undo the alert.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (m.alertable) TextButton(onClick = {
                val target = !followed
                scope.launch {
                    // The target value is taken from `followed` as it was when the button was
                    // drawn, before the coroutine runs. The server keeps the follow, and each start
                    // adopts its list, so the toggle and the alarm change only once the server has it.
                    if (runCatching { Api.followMatch(m.id, target) }.isFailure) { msg = "Connexion impossible. Réessayez."; return@launch }
                    // Runs only after the server call succeeded; on failure the early return
                    // leaves the toggle, the alarm and the local list unchanged.
                    onFollowChange(target)
                    MatchAlerts.setFollow(ctx, m, target)
                    msg = if (target) "🔔 Alerte activée" else "Alerte désactivée"
                    // The notification permission exists as a runtime permission only from API 33,
                    // and it is asked for only when turning the alert on.
                    if (target && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                            perm.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }) { Text(if (followed) "🔔 Annuler l'alerte" else "🔔 Me prévenir si un bon signal apparaît") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Fermer") } },
        title = {
            Column {
                Text("${m.home} – ${m.away}", color = C.text, fontSize = 19.sp, fontWeight = FontWeight.Black)
                Text("${m.league} · ${if (m.live) "en direct" else "coup d'envoi à ${fmtTime(m.kickoff)}"}",
                    color = C.mute, fontSize = 13.sp)
            }
        },
        text = {
            Column {
                // With no channels this notice is shown and the loop below draws nothing.
                if (m.channels.isEmpty()) {
                    Text("Pas encore de chaîne confirmée pour ce match. Nous vous prévenons seulement quand c'est sûr.",
                        color = C.mute, fontSize = 14.sp)
                }
                // A tap closes the dialog first and then passes the full list with the row's
                // index, so the second row gives index 1.
                m.channels.forEachIndexed { i, ch ->
                    Row(
                        Modifier.padding(vertical = 4.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(C.surface2).clickable { onClose(); onPlay(m.channels, i) }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(tint(ch.name, 0.5f, 0.3f)),
                            contentAlignment = Alignment.TopStart) { Logo(ch, Modifier.fillMaxSize(), 5) }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(ch.name, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // A score of 0.6 or more counts as reliable; otherwise it shows the
                            // current programme title, or a fallback when there is none.
                            if (ch.footballScore >= 0.6) Text("Chaîne fiable pour le foot ✓", color = C.ok, fontSize = 11.sp)
                            else Text(ch.now?.title ?: "Programme confirmé", color = C.mute, fontSize = 11.sp, maxLines = 1)
                        }
                        Text("Regarder", Modifier.clip(RoundedCornerShape(50)).background(C.amber).padding(horizontal = 12.dp, vertical = 6.dp),
                            color = C.onAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Shows the last follow result or error under the channel list.
                if (msg.isNotEmpty()) Text(msg, color = C.amber, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        },
        containerColor = C.surface,
    )
}
