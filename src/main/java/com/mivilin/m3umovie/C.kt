/*
 * Holds the app's fixed colour palette as shared Compose Color constants; every value starts with
 * FF alpha, so all are fully opaque.
 */
package com.mivilin.m3umovie

import androidx.compose.ui.graphics.Color

object C {
    val bg       = Color(0xFF0B0E1F)
    val surface  = Color(0xFF151A36)
    val surface2 = Color(0xFF1E2447)
    val line     = Color(0xFF2A315E)
    val amber    = Color(0xFFF5B335)
    val text     = Color(0xFFECEFFC)
    val mute     = Color(0xFF9AA1CF)
    val live     = Color(0xFFFF4D5E)
    val ok       = Color(0xFF3DD6A3)
    val onAmber  = Color(0xFF1A1300)
}
