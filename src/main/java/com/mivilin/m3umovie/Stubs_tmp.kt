package com.mivilin.m3umovie

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

@Composable fun LockedFeature(title: String, text: String, onUpgrade: () -> Unit) {}
@Composable fun PaywallScreen(onDismiss: () -> Unit) {}
@Composable fun AccountTab(lang: String, onChangeLang: () -> Unit, onUpgrade: () -> Unit) {}
@Composable fun ChannelRoundRow(ch: Channel, onClick: () -> Unit) {}
