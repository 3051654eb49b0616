package com.mivilin.m3umovie

import androidx.compose.runtime.MutableIntState

/** Supprime l'appareil (échec ignoré), puis relance la liste. */
internal suspend fun removeDeviceThenBump(info: DeviceInfo, attempt: MutableIntState) {
    runCatching { Api.removeDevice(info.id) }
    // The counter rises even when removal fails, so the list always reloads.
    attempt.intValue = attempt.intValue + 1
}
