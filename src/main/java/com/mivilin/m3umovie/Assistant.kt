/*
 * Shows a chat screen where the user asks for something to watch and the reply may list channels
 * to play. The conversation lives in the caller's `msgs` list. `send` appends the user's message,
 * calls `Api.assistant` in a coroutine with the earlier turns, then appends the reply, or a fixed
 * apology if the call throws. A scroll effect keyed on the message count and the `loading` flag
 * keeps the end of the list in view. Tapping a suggested channel hands that reply's whole channel
 * list and a start index to `onPlay`.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Quick prompts shown only while the conversation is empty; tapping one goes through send exactly
 * as typed text would.
 */
private val SUGGESTIONS = listOf("Du foot aujourd'hui", "Les infos du moment", "Un bon film ce soir", "Des dessins animés", "De la musique")

/**
 * Only the input text and the loading flag are local state; lang and cc are passed unchanged to
 * Api.assistant with every request.
 */
@Composable
fun AssistantTab(lang: String, cc: String, msgs: MutableList<ChatMsg>, onPlay: (List<Channel>, Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // True from the moment a message is sent until its reply or apology is appended; it blocks
    // further sends and shows the typing bubble.
    var loading by remember { mutableStateOf(false) }

    fun send(text: String) {
        // Trims first, so "  hi " is sent as "hi" and an all-space input is dropped; the loading
        // check keeps at most one request in flight.
        val t = text.trim(); if (t.isEmpty() || loading) return
        // Copied before the new user message is added, so the request carries only the prior turns
        // as history and the current question separately as t.
        val history = msgs.toList()
        msgs.add(ChatMsg(true, t)); input = ""; loading = true
        scope.launch {
            // Any exception from the call becomes an assistant-side apology message, so loading is
            // cleared on failure too and the user sees why nothing came back.
            val reply = runCatching { Api.assistant(t, lang, cc, history) }
                .getOrElse { ChatMsg(false, "Désolé, je n'arrive pas à joindre le serveur. Réessaie dans un instant.") }
            msgs.add(reply); loading = false
        }
    }
    // Keep the newest message (or the loading indicator) in view
    LaunchedEffect(msgs.size, loading) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size) }

    // imePadding lifts the whole column, input row included, above the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding().imePadding()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(C.amber), contentAlignment = Alignment.Center) {
                Text("IA", color = C.onAmber, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Assistant M3U", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("Dites-moi ce que vous voulez voir", color = C.mute, fontSize = 12.sp)
            }
        }

        // weight(1f) gives the list all height left between the header and the input row.
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(16.dp, 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The intro exists only when msgs is empty, so once messages exist message i sits at
            // list index i and index msgs.size is the loading bubble when shown.
            if (msgs.isEmpty()) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Bonjour !", color = C.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
                    Text("Je peux vous aider à trouver quoi regarder parmi vos chaînes IPTV : sport, actualités, films, dessins animés ou musique…", color = C.mute, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Suggestions", color = C.mute, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SUGGESTIONS.forEach { s ->
                            Text(s, color = C.text, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                                modifier = Modifier.clip(RoundedCornerShape(50)).background(C.surface2)
                                    .clickable { send(s) }.padding(horizontal = 14.dp, vertical = 10.dp))
                        }
                    }
                }
            }
            items(msgs.size) { i ->
                val m = msgs[i]
                Column {
                    Bubble(m.fromUser, m.text)
                    // Channel rows appear only under assistant replies that carry channels; user
                    // messages never show any.
                    if (!m.fromUser && m.channels.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        m.channels.forEachIndexed { idx, ch ->
                            ChannelRoundRow(ch) {
                                // If the tapped channel is not playable (no url), playback starts
                                // at the first playable one in the list instead. If none is
                                // playable, the tapped index is kept.
                                var row = idx; if (ch.url.isEmpty()) row = m.channels.indices.firstOrNull { m.channels[it].url.isNotEmpty() } ?: idx
                                // Example: channels A (no url), B, C; tapping A starts at index 1
                                // (B), tapping C starts at 2. The full list is passed, not just
                                // the tapped channel.
                                onPlay(m.channels, row)
                            }
                        }
                    }
                }
            }
            // Drawn after the last message with the same small bottom-left corner as assistant
            // bubbles, so it reads as a reply in progress.
            if (loading) item {
                Box(Modifier.widthIn(max = 200.dp).clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)).background(C.surface).padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Text("●  ●  ●", color = C.mute, fontSize = 13.sp)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                placeholder = { Text("Votre demande…") },
                maxLines = 3, shape = RoundedCornerShape(26.dp),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Echoes send's own checks, so the button is greyed out and disabled when a tap would
            // be ignored anyway.
            val canSend = input.isNotBlank() && !loading
            IconButton(onClick = { send(input) }, enabled = canSend, modifier = Modifier.size(52.dp).clip(CircleShape).background(if (canSend) C.amber else C.surface2)) {
                Icon(Icons.AutoMirrored.Filled.Send, "Envoyer", tint = if (canSend) C.onAmber else C.mute)
            }
        }
    }
}

/**
 * Corners are topStart, topEnd, bottomEnd, bottomStart: user bubbles get a sharp bottom-right
 * corner, assistant bubbles a sharp bottom-left one.
 */
@Composable
private fun Bubble(user: Boolean, text: String) {
    Text(text, color = if (user) C.onAmber else C.text, fontSize = 15.sp, lineHeight = 21.sp,
        modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp, 18.dp, if (user) 4.dp else 18.dp, if (user) 18.dp else 4.dp))
            .background(if (user) C.amber else C.surface).padding(horizontal = 14.dp, vertical = 10.dp))
}

/** A channel suggested in a reply: a round row like the presenter's channel row. */
@Composable
fun ChannelRoundRow(ch: Channel, onClick: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the pill, and the last padding sits
    // inside the clickable area so the whole pill responds.
    Row(
        Modifier.padding(vertical = 3.dp).fillMaxWidth().clip(RoundedCornerShape(50)).background(C.surface)
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle's fill comes from tint applied to the channel name, and the logo is drawn on
        // top of it at full size.
        Box(Modifier.size(44.dp).clip(CircleShape).background(tint(ch.name, 0.5f, 0.3f)), contentAlignment = Alignment.Center) {
            Logo(ch, Modifier.fillMaxSize(), 6)
        }
        Spacer(Modifier.width(12.dp))
        ChannelRowInfo(ch)
    }
}
