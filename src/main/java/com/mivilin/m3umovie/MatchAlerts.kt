package com.mivilin.m3umovie

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object MatchAlerts {
    private const val CHANNEL = "matchs"

    /** Clé d'extra qui demande l'ouverture directe d'une chaîne (depuis une notif). */
    const val EXTRA_WATCH = "watch_channel"

    private fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26. Below that, the priority set on the builder applies
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Matchs de football", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "Alertes avant les matchs que vous suivez"
                    })
            }
        }
    }

    /**
     * The match id is the request code, so there is one alarm per match. Extras are not part of
     * Intent equality, so cancel() matches regardless of their values.
     */
    private fun pending(ctx: Context, f: FollowInfo): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            f.id,
            Intent(ctx, MatchAlarmReceiver::class.java)
                .putExtra("id", f.id).putExtra("home", f.home).putExtra("away", f.away)
                .putExtra("kickoff", f.kickoff).putExtra("channel_id", f.channelId)
                .putExtra("channel", f.channel),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Programme (ou re-programme) l'alarme ~10 min avant le coup d'envoi. */
    fun schedule(ctx: Context, f: FollowInfo) {
        ensureChannel(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 10 min avant le coup d'envoi ; si < 10 min restantes, alarme immédiate.
        // Aucune alarme pour un match dont le coup d'envoi est déjà passé.
        if (f.kickoff * 1000 < System.currentTimeMillis()) return
        // kickoff is in seconds. If kickoff is 4 min away, kickoff minus 10 min is already past,
        // so the alarm fires 5 s from now.
        val at = (f.kickoff * 1000 - 600_000).coerceAtLeast(System.currentTimeMillis() + 5_000)
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx, f))
    }

    fun cancel(ctx: Context, f: FollowInfo) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(ctx, f))
    }

    /** Follow/unfollow un match depuis le schedule. */
    fun setFollow(ctx: Context, m: MatchItem, on: Boolean) {
        val ch = m.channels.firstOrNull()
        // A match without channels gets channel id 0 and an empty name. The notification then
        // leaves out " sur …".
        val f = FollowInfo(m.id, m.league, m.home, m.away, m.kickoff, true, ch?.id ?: 0, ch?.name ?: "")
        // Any earlier entry for this match is dropped first, so following twice never duplicates
        // it.
        val list = Prefs.followed().filter { it.id != m.id }.toMutableList()
        if (on) {
            list.add(f)
            Prefs.saveFollowed(list)
            schedule(ctx, f)
        } else {
            Prefs.saveFollowed(list)
            cancel(ctx, f)
        }
    }

    /** Adopte la liste serveur : annule les alarmes locales, garde les confirmés à venir
     *  et ré-arme leurs alarmes. */
    fun sync(ctx: Context, server: List<FollowInfo>) {
        // The old local list must be cancelled before it is overwritten. Otherwise matches the
        // server dropped would keep their alarms.
        Prefs.followed().forEach { cancel(ctx, it) }
        val keep = server.filter { it.confirmed && it.kickoff * 1000 > System.currentTimeMillis() }
        Prefs.saveFollowed(keep)
        keep.forEach { schedule(ctx, it) }
    }

    /** Ré-arme les alarmes des matchs déjà suivis. */
    fun rescheduleAll(ctx: Context) = Prefs.followed().forEach { schedule(ctx, it) }

    /** Affiche la notification d'alerte.
     *  Le tap ouvre MainActivity avec la chaîne du match (extra EXTRA_WATCH). */
    fun notify(ctx: Context, i: Intent) {
        ensureChannel(ctx)
        val home = i.getStringExtra("home").orEmpty()
        val away = i.getStringExtra("away").orEmpty()
        val channel = i.getStringExtra("channel").orEmpty()
        val chId = i.getIntExtra("channel_id", 0)
        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_WATCH, chId)
        // The match id keeps one tap intent per match, so the channel extra of one alert never
        // overwrites another's.
        val pi = PendingIntent.getActivity(
            ctx, i.getIntExtra("id", 0), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("⚽ $home – $away")
            .setContentText("Coup d'envoi à ${fmtTime(i.getLongExtra("kickoff", 0))}" +
                if (channel.isNotEmpty()) " sur $channel" else "")
            .setContentIntent(pi).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build()
        // A failure to post is ignored, and the alert is not retried.
        runCatching { NotificationManagerCompat.from(ctx).notify(i.getIntExtra("id", 0), n) }
    }
}
