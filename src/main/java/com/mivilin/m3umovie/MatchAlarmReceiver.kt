package com.mivilin.m3umovie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A followed match's alarm posts its notification; after a reboot the alarms are set again. */
class MatchAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action == Intent.ACTION_BOOT_COMPLETED) MatchAlerts.rescheduleAll(ctx) else MatchAlerts.notify(ctx, i)
    }
}
