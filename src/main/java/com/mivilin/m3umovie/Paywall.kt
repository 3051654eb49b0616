package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Shown in place of a feature that the plan does not include. */
@Composable
fun LockedFeature(title: String, text: String, onUpgrade: () -> Unit) {
    Centered {
        Text("🔒", fontSize = 40.sp)
        Spacer(Modifier.height(12.dp))
        Text(title, color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        Text(text, color = C.mute, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        Button(onClick = onUpgrade, colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber)) {
            Text("Voir les formules", fontWeight = FontWeight.Bold)
        }
    }
}

/** Plans and Mobile Money payment: choose (1), confirm with the code (2), active (3). */
@Composable
fun PaywallScreen(onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var prices by remember { mutableStateOf<Result<Prices>?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) { prices = null; prices = runCatching { Api.pricing() } }
    val plan = remember { mutableStateOf("proplus") }
    val months = remember { mutableIntStateOf(1) }
    val phone = remember { mutableStateOf(Session.user?.phone.orEmpty()) }
    val first = remember { mutableStateOf("") }
    val last = remember { mutableStateOf("") }
    val pay = remember { mutableStateOf(Payment(0, "", 0, 0, "", "", "")) }
    val otp = remember { mutableStateOf("") }
    val step = remember { mutableIntStateOf(1) }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Confirmed: the refreshed user carries the new plan, which unlocks its features.
    LaunchedEffect(step.intValue) {
        if (step.intValue == 3) { runCatching { Api.me() }.onSuccess { Session.user = it }; onDismiss() }
    }
    val amber = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber)
    Column(
        Modifier.fillMaxSize().background(C.bg).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Abonnement", Modifier.weight(1f), color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            TextButton(onClick = onDismiss) { Text("Fermer", color = C.mute) }
        }
        val r = prices
        when {
            r == null -> CircularProgressIndicator(color = C.amber)
            r.isFailure -> {
                Text("Connexion au serveur impossible", color = C.text)
                Button(onClick = { attempt++ }, colors = amber) { Text("Réessayer") }
            }
            step.intValue == 1 -> {
                val p = r.getOrThrow()
                fun price(id: String) = when (id) { "simple" -> p.simple; "traduction" -> p.traduction; else -> p.proplus }
                Text("Après ${p.trialDays} jours d'essai, choisissez votre formule.", color = C.mute, fontSize = 14.sp)
                listOf(
                    Triple("simple", "Simple", "Toutes les chaînes"),
                    Triple("traduction", "Traduction", "Les chaînes + la traduction en direct"),
                    Triple("proplus", "Pro+", "Traduction + assistant IA et présentateur"),
                ).forEach { (id, name, what) ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.surface)
                            .border(2.dp, if (plan.value == id) C.amber else C.line, RoundedCornerShape(14.dp))
                            .clickable { plan.value = id }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(name, color = C.text, fontWeight = FontWeight.Bold)
                            Text(what, color = C.mute, fontSize = 12.sp)
                        }
                        Text("${price(id)} F / mois", color = C.amber, fontWeight = FontWeight.Bold)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Durée", Modifier.weight(1f), color = C.text)
                    TextButton(onClick = { if (months.intValue > 1) months.intValue-- }) { Text("−", color = C.amber, fontSize = 20.sp) }
                    Text("${months.intValue} mois", color = C.text, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { if (months.intValue < 12) months.intValue++ }) { Text("+", color = C.amber, fontSize = 20.sp) }
                }
                OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Numéro Mobile Money") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(first.value, { first.value = it }, Modifier.fillMaxWidth(), label = { Text("Prénom") }, singleLine = true)
                OutlinedTextField(last.value, { last.value = it }, Modifier.fillMaxWidth(), label = { Text("Nom") }, singleLine = true)
                Text("Total : ${price(plan.value) * months.intValue} F", color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Black)
                if (err.value.isNotEmpty()) Text(err.value, color = C.live, fontSize = 13.sp)
                Button(onClick = { err.value = ""; busy.value = true; scope.launch { startPayment(plan, months, phone, first, last, pay, otp, step, err, busy) } },
                    enabled = !busy.value, modifier = Modifier.fillMaxWidth(), colors = amber) { Text("Payer", fontWeight = FontWeight.Bold) }
            }
            step.intValue == 2 -> {
                Text("Paiement de ${pay.value.amount} F", color = C.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                if (pay.value.ussd.isNotEmpty()) Text("Composez ${pay.value.ussd} pour autoriser le paiement.", color = C.amber)
                Text("Saisissez le code reçu par SMS pour confirmer.", color = C.mute, fontSize = 14.sp)
                OutlinedTextField(otp.value, { otp.value = it }, Modifier.fillMaxWidth(), label = { Text("Code de confirmation") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                if (err.value.isNotEmpty()) Text(err.value, color = C.live, fontSize = 13.sp)
                Button(onClick = { err.value = ""; busy.value = true; scope.launch { pollPaymentStatus(pay.value, otp, step, err, busy) } },
                    enabled = !busy.value, modifier = Modifier.fillMaxWidth(), colors = amber) {
                    if (busy.value) CircularProgressIndicator(color = C.onAmber, strokeWidth = 2.dp) else Text("Valider", fontWeight = FontWeight.Bold)
                }
            }
            else -> Text("Paiement confirmé : votre formule est active.", color = C.ok, fontWeight = FontWeight.Bold)
        }
    }
}
