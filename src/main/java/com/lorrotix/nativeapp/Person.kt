/*
 * Immutable contact record with presence, activity times, an unread count and a media version.
 */
package com.lorrotix.nativeapp

data class Person(
    val id: String,
    val name: String,
    val region: Region,
    val online: Boolean,
    val lastSeen: Long,
    val lastInteraction: Long = 0L,
    val unreadCount: Int = 0,
    val mediaVersion: Int = 1
)
