/*
 * Opens a wa.me chat link for the support number in state, read at each invocation, through a view
 * intent on the context.
 */
package com.mivilin.m3umovie

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

/** -> WhatsApp support. */
internal class OpenSupportChat(
    private val ctx: Context,
    private val support: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${support.value}")))
    }
}
