package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun AccountTab(lang: String, onChangeLang: () -> Unit, onUpgrade: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = Session.user
    val a = user?.access
    val info = remember { mutableStateOf<String?>(null) }
    var personalize by remember { mutableStateOf(Prefs.personalize()) }
    var quality by remember { mutableIntStateOf(Prefs.quality()) }
    var radio by remember { mutableStateOf(Prefs.radio()) }
    var budget by remember { mutableStateOf(Prefs.budgetMb().toString()) }
    val attempt = remember { mutableIntStateOf(0) }
    var devices by remember { mutableStateOf<Pair<Int, List<DeviceInfo>>?>(null) }
    LaunchedEffect(attempt.intValue) { devices = runCatching { Api.devices() }.getOrNull() }
    val support = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { support.value = runCatching { Api.support() }.getOrDefault("") }
    var changing by remember { mutableStateOf(false) }
    val amber = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber)

    Column(
        Modifier.fillMaxSize().background(C.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Mon compte", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Card {
            Text(user?.name.orEmpty(), color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(user?.phone.orEmpty(), color = C.mute, fontSize = 13.sp)
            Text(
                when (a?.mode) {
                    "trial" -> trialDaysLeft(a.daysLeft)
                    "expired", null -> "Essai terminé : aucune formule active"
                    else -> "Formule ${a.plan} jusqu'au ${SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(a.until * 1000))}"
                },
                color = C.amber, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Button(onClick = onUpgrade, colors = amber) { Text(if (a?.mode == "trial" || a?.mode == "expired") "S'abonner" else "Changer de formule") }
        }
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Langue : $lang", Modifier.weight(1f), color = C.text)
                TextButton(onClick = onChangeLang) { Text("Changer", color = C.amber) }
            }
        }
        Card {
            Text("Personnalisation", color = C.text, fontWeight = FontWeight.Bold)
            Setting("Apprendre de mes habitudes", personalize) {
                personalize = it; Prefs.setPersonalize(it)
                if (!it) scope.launch { eraseProfileSilently() }
            }
            Row {
                TextButton(onClick = { scope.launch { loadProfileInfo(info) } }) { Text("Ce que l'appli a appris", color = C.amber) }
                TextButton(onClick = { scope.launch { eraseProfileAndNotify(info) } }) { Text("Effacer", color = C.live) }
            }
        }
        Card {
            Text("Lecture", color = C.text, fontWeight = FontWeight.Bold)
            Setting("Économie de données (480p)", quality == 1) { quality = if (it) 1 else 0; Prefs.setQuality(quality) }
            Setting("Mode radio (son seulement)", radio) { radio = it; Prefs.setRadio(it) }
            OutlinedTextField(budget, { v -> budget = v.filter { it.isDigit() }.take(6); Prefs.setBudgetMb(budget.toIntOrNull() ?: 0) },
                Modifier.fillMaxWidth(), label = { Text("Plafond mensuel en Mo (0 : aucun)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Text("Ce mois-ci : ${Prefs.usageBytes() / 1_048_576} Mo", color = C.mute, fontSize = 12.sp)
        }
        Card {
            val d = devices
            Text(if (d == null) "Appareils" else "Appareils : ${d.second.size} / ${d.first}", color = C.text, fontWeight = FontWeight.Bold)
            d?.second?.forEach { dev ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(dev.name, color = C.text, fontSize = 14.sp)
                        Text(if (dev.current) "Cet appareil" else "Vu il y a ${dev.agoMin} min", color = C.mute, fontSize = 12.sp)
                    }
                    if (!dev.current) TextButton(onClick = { scope.launch { removeDeviceThenBump(dev, attempt) } }) { Text("Retirer", color = C.live) }
                }
            }
        }
        Card {
            TextButton(onClick = { changing = true }) { Text("Changer le mot de passe", color = C.amber) }
            if (support.value.isNotEmpty()) TextButton(onClick = OpenSupportChat(ctx, support)) { Text("Support WhatsApp", color = C.amber) }
            TextButton(onClick = { scope.launch { logoutEverywhere() } }) { Text("Se déconnecter", color = C.live) }
        }
    }
    info.value?.let { text ->
        AlertDialog(onDismissRequest = ClearInfoAction(info), confirmButton = { TextButton(onClick = ClearInfoAction(info)) { Text("OK") } },
            title = { Text("Vos habitudes") }, text = { Text(text) }, containerColor = C.surface)
    }
    if (changing) PasswordDialog(onClose = { changing = false })
}

@Composable
private fun PasswordDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val old = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Changer le mot de passe") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(old.value, PasswordOldChange(old), label = { Text("Ancien mot de passe") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new.value, PasswordNewChange(new), label = { Text("Nouveau mot de passe") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                if (message.value.isNotEmpty()) Text(message.value, color = C.live, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = PasswordChangeAction(scope, onClose, old, new, message)) { Text("Enregistrer") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Annuler") } },
        containerColor = C.surface,
    )
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

@Composable
private fun Setting(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = C.text, fontSize = 14.sp)
        Switch(on, onChange, colors = SwitchDefaults.colors(checkedThumbColor = C.onAmber, checkedTrackColor = C.amber))
    }
}
