package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Choix de la langue (sélectionnable) ─────────────────────────

@Composable
fun LanguageScreen(current: String, cc: String, onDone: (String) -> Unit) {
    var facets by remember { mutableStateOf<Result<Facets>?>(null) }
    // Only used as the effect key: incrementing it relaunches the facets load.
    var retry by remember { mutableIntStateOf(0) }
    // Pré-sélectionne la langue actuelle, à défaut celle de l'appareil.
    var selected by remember { mutableStateOf(current.ifEmpty { Prefs.deviceLanguageName() }) }
    var query by remember { mutableStateOf("") }

    // Clearing to null first brings the spinner back on each retry; runCatching turns a failed
    // call into a failure Result, which the second branch below shows as the retry screen.
    LaunchedEffect(retry) { facets = null; facets = runCatching { Api.facets() } }
    val f = facets?.getOrNull()
    // Falls back to the raw code cc while facets are loading, after a failure, or when no country
    // matches.
    val countryName = f?.countries?.find { it.code == cc }?.name ?: cc

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
    ) {
        Text("Bienvenue sur M3U MOVIE", color = C.amber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Dans quelle langue voulez-vous regarder la télé ?",
            color = C.text, fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 31.sp)
        Text(
            "Nous placerons en priorité les chaînes de cette langue, puis celles de votre pays ($countryName).",
            color = C.mute, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
        )

        // The order matters: null means still loading, while a non-null facets with f == null
        // means the call failed.
        when {
            // weight(1f) takes the remaining height so the validate button stays pinned at the
            // bottom.
            facets == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.amber)
            }
            f == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Connexion au serveur impossible", color = C.text)
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = { retry++ }, colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber)) { Text("Réessayer") }
                }
            }
            else -> {
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    placeholder = { Text("Rechercher une langue") }, leadingIcon = { Text("🔍") },
                )
                Spacer(Modifier.height(10.dp))
                // A blank query shows every language; otherwise a case-insensitive substring
                // match, so "fr" matches "Français".
                val langs = f.languages.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Names serve as item keys, so each language name must be unique or LazyColumn
                    // rejects the list.
                    items(langs, key = { it.name }) { t ->
                        Button(onClick = { selected = t.name },
                            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (t.name == selected) C.amber else Color.Transparent,
                                contentColor = C.text,
                            )) { Text(t.name, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Validation possible seulement une fois les langues chargées et une langue choisie.
        val canValidate = f != null && selected.isNotBlank()
        // selected may be a preselected name that is not in the loaded list; it is still passed to
        // onDone as is.
        Button(onClick = { onDone(selected) }, enabled = canValidate,
            modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber),
        ) { Text("Voir les chaînes", fontWeight = FontWeight.Bold) }
    }
}
