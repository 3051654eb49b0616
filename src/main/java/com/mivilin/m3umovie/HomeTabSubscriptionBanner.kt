/*
 * Adds a single clickable subscription banner to a lazy list, worded and coloured by whether
 * access.mode is "expired"; a tap anywhere on the row calls onPaywall.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun LazyListScope.HomeTabSubscriptionBanner(access: Access, onPaywall: () -> Unit) {
        // Bandeau d'abonnement
        item {
            // Only the exact string "expired" switches to the ended-trial wording and dark red
            // background; any other mode, including unknown values, shows the countdown from
            // access.daysLeft.
            val expired = access.mode == "expired"
            // clickable sits between the two paddings, so the outer 16dp margin is not tappable
            // while the inner 14dp padding is part of the tap area.
            Row(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (expired) Color(0xFF3E1B22) else C.surface2)
                    .clickable { onPaywall() }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width left after the pill, which pushes
                // the pill to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (expired) "Votre essai est terminé" else trialDaysLeft(access.daysLeft),
                        color = C.text, fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (expired) "Abonnez-vous pour regarder les chaînes." else "Abonnement dès 500 F / mois",
                        color = C.mute, fontSize = 12.sp
                    )
                }
                // The pill has no click handler of its own, so a tap on it reaches the row's
                // onPaywall.
                Text(
                    "S'abonner", color = C.onAmber, fontSize = 12.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(C.amber).padding(horizontal = 14.dp, vertical = 8.dp)
                )
            }
        }
    }

// The trial countdown shown by the Home banner and the account.
// The plural "s" is added only when daysLeft > 1, so 0 and 1 both read
// singular. For example, 1 gives "1 jour restant" and 3 gives "3 jours
// restants".
fun trialDaysLeft(daysLeft: Int) = "Essai gratuit : $daysLeft jour${if (daysLeft > 1) "s" else ""} restant${if (daysLeft > 1) "s" else ""}"
