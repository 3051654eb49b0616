/*
 * One chat message; its attached channel list defaults to empty.
 */
package com.mivilin.m3umovie

data class ChatMsg(val fromUser: Boolean, val text: String, val channels: List<Channel> = emptyList())
