/*
 * Root composable that collects the repository's state and renders it. An optional red error
 * banner sits on top and is dismissed by a tap through repository.clearError. Below it, either a
 * loading spinner or the screen chosen by AppScreenContent fills the remaining height. Navigation
 * is driven only by state.screen: every screen receives the same state and repository, and Chat
 * and Media also get the data their screen value carries.
 */
package com.lorrotix.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers

/**
 * The app's root: shows the screen that AppState names.
 */
@Composable
fun LorroTixApp(repository: AppRepository) {
    // Collected on the main thread: the repository updates its state from network threads.
    val state by repository.state.collectAsState(context = Dispatchers.Main)
    MaterialTheme {
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            Column(Modifier.fillMaxSize()) {
                // The banner shows whenever state.error is non-null. Tapping it calls clearError,
                // which is expected to null the error and hide the banner.
                state.error?.let { error ->
                    Text(
                        text = error,
                        color = Color.White,
                        modifier = Modifier.fillMaxWidth().background(Color(0xFFD93025))
                            .clickable(onClick = repository::clearError).padding(12.dp),
                    )
                }
                // weight(1f) gives the screen all the height left over after the optional banner.
                Box(Modifier.weight(1f)) {
                    // The spinner needs all three conditions. For example, a first sign-up in
                    // progress (loading, no profile, onboarding) shows it. A restart that already
                    // has a profile skips it and renders the screen instead.
                    if (state.loading && state.me == null && state.screen == AppScreen.Onboarding) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = Blue)
                    } else {
                        AppScreenContent(state, repository)
                    }
                }
            }
        }
    }
}

@Composable
private fun AppScreenContent(state: AppState, repository: AppRepository) {
    // The when is exhaustive over AppScreen, so adding a new screen type forces a branch here.
    when (val screen = state.screen) {
        AppScreen.Onboarding -> OnboardingScreen(state, repository)
        AppScreen.Contacts -> ContactsScreen(state, repository)
        is AppScreen.Chat -> ChatScreen(state, screen.peerId, repository)
        is AppScreen.Media -> MediaScreen(state, screen, repository)
        AppScreen.Call -> CallScreen(state, repository)
        AppScreen.Settings -> SettingsScreen(state, repository)
        AppScreen.UserManagement -> UserManagementScreen(state, repository)
    }
}
