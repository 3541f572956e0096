package com.lorrotix.nativeapp

/**
 * Each screen is a value; Chat and Media carry the peer shown.
 */
sealed interface AppScreen {
    data object Onboarding : AppScreen
    data object Contacts : AppScreen
    data class Chat(val peerId: String) : AppScreen
    data class Media(val peerId: String, val attachmentId: String) : AppScreen
    data object Call : AppScreen
    data object Settings : AppScreen
    data object UserManagement : AppScreen
}
